/*
 * Accepts any broadcast delivered to it and does nothing with it; onReceive has an empty body.
 */
package hundred.five.easybatterysaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BoostBroadcastReceiver extends BroadcastReceiver 
{
	
	@Override
	public void onReceive( Context context, Intent intent ) 
	{
	}
 
}
