/*
 * Caches battery state. startReceiver stores a context in a static field and registers a receiver
 * that copies each battery-change broadcast's extras into the "BatteryBooster" preferences; the
 * static getters read those stored values back. Only getBatteryPercentage checks for a missing
 * context, so the other getters need startReceiver to have been called first.
 */
package hundred.five.easybatterysaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

public class BatteryTools
{
	static private Context mContext=null;
	
	static private BroadcastReceiver batteryInfoReceiver=
			new BroadcastReceiver() 
			{
		        @Override
		        public void onReceive(Context context, Intent intent) 
		        {
		        	// Writes through mContext, not the delivered context.
		        	SharedPreferences settings = 
		        							mContext.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = settings.edit();
					
		        	editor.putInt("health", intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0));
		    		editor.putInt("icon_small", intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0));
		    		editor.putInt("level", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
		    		editor.putInt("plugged", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
		    		editor.putBoolean("present", intent.getExtras().getBoolean(BatteryManager.EXTRA_PRESENT));
		    		editor.putInt("scale", intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0));
		    		editor.putInt("status", intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0));
		    		editor.putString("technology", intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
		    		editor.putInt("temperature", intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
		    		editor.putInt("voltage", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
			        editor.commit();        	
		        }
			};


	static public void startReceiver( Context context )
	{
		mContext = context;
		// Battery-change broadcasts are sticky, so the receiver gets the current state right after
		// registering, before the next real change.
		context.registerReceiver( batteryInfoReceiver, 
								new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Integer percentage from the stored level and scale: level 37 of scale 50 gives 74, and level
	 * 2 of scale 3 truncates to 66. No context, a negative level or a non-positive scale give 50.
	 */
	static public int getBatteryPercentage()
	{
		int percent = 50;
		if( null != mContext )
		{
			SharedPreferences settings = 
					mContext.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
			int level = settings.getInt("level", 50);
			int scale = settings.getInt("scale", 100);
			if (level < 0 || scale <= 0)
				percent = 50;
			else
				percent = (level * 100) / scale;
		}
		
		return percent; 
	}
	
	static public boolean batteryPresent()
	{
		SharedPreferences settings = 
				mContext.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
		return settings.getBoolean("present", true);
	}
	
	static public int getBatteryLevel()
	{
		SharedPreferences settings = 
				mContext.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
		// Raw level, not scaled to 100; getMinutesLeft uses it as it is.
		return settings.getInt("level", 50);
	}
	
	static public int getBatteryTemperature()
	{
		SharedPreferences settings = 
				mContext.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
		// Stored in tenths of a degree, so 287 becomes 28 after integer division and the default
		// 250 gives 25.
		return settings.getInt("temperature", 250)/10;
	}
	
	static public int getBatteryIcon()
	{
		SharedPreferences settings = 
				mContext.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
		return settings.getInt("icon_small", 0);
	}
}
