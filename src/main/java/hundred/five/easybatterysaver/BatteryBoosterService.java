/*
 * Background service that snapshots the "BatteryBooster" preferences into an array on each start
 * and hands it to a PollTask. The task checks the battery level off the main thread, may switch
 * the stored "radio" mode and posts a status notification. onCreate first registers the battery
 * receiver in BatteryTools, which fills in the stored level that PollTask reads. The service
 * registers a screen on/off receiver once per lifetime. On destruction it unregisters that
 * receiver and sends a broadcast with the app's "startme" action.
 */
package hundred.five.easybatterysaver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

public class BatteryBoosterService extends Service {
 
    /**
     * Fixed notification id, so each new status notice replaces the previous one instead of
     * stacking.
     */
    final static int MB_NOTIFY = 710927;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	SharedPreferences mySettings = null;
	BroadcastReceiver mReceiver = null;
	
	@Override
	public void onCreate() 
	{
		BatteryTools.startReceiver( getBaseContext() );
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		mySettings = getSharedPreferences("BatteryBooster", MODE_PRIVATE);
		Object setting[] = new Object[]
				{
						mySettings.getBoolean("autoChecked", false),
						mySettings.getBoolean("noticesChecked", true),
						mySettings.getInt("radio", 0),
						mySettings.getBoolean("AirplaneMode", false),
						mySettings.getBoolean("Bloetooth", false),
						mySettings.getBoolean("MobileData", true),
						mySettings.getBoolean("WiFi", true),
						mySettings.getBoolean("boosted", false)
				};
		new PollTask().execute( setting );
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		mySettings = getSharedPreferences("BatteryBooster", MODE_PRIVATE);
		// Array order is the contract with doInBackground, which unpacks by index; index 2 must
		// stay an Integer and the rest Booleans.
		Object setting[] = new Object[]
				{
						mySettings.getBoolean("autoChecked", false),
						mySettings.getBoolean("noticesChecked", true),
						mySettings.getInt("radio", 0),
						mySettings.getBoolean("AirplaneMode", false),
						mySettings.getBoolean("Bloetooth", false),
						mySettings.getBoolean("MobileData", true),
						mySettings.getBoolean("WiFi", true),
						mySettings.getBoolean("boosted", false)
				};
		new PollTask().execute( setting );

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen on/off broadcasts reach only receivers registered at runtime, not ones declared
		// in the manifest. One receiver serves every start and onDestroy releases it.
		if( null == mReceiver )
		{
			mReceiver = new ScreenReceiver();
			registerReceiver(mReceiver, filter);
		}

		// START_STICKY asks the system to recreate the service after it is killed for memory.
		return START_STICKY;
	}
	   
	@Override
    public void onDestroy() 
    {
		if( null != mReceiver )
			unregisterReceiver(mReceiver);
		Intent i = new Intent();
        i.setAction("hundred.five.easybatterysaver.startme");
        sendBroadcast(i);
    }

	private class PollTask extends AsyncTask<Object, Integer, Void> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... settings) 
		{
			NetworkChangeReceiver.save=false;
			Boolean autoChecked = (Boolean)(settings[0]);
			Boolean noticesChecked = (Boolean)(settings[1]);
			Integer radio = (Integer)(settings[2]);
			Boolean AirplaneMode = (Boolean)(settings[3]);
			Boolean Bluetooth = (Boolean)(settings[4]);
			Boolean MobileData = (Boolean)(settings[5]);
			Boolean WiFi = (Boolean)(settings[6]);
			Boolean boosted = (Boolean)(settings[7]);

			int batteryLevel = BatteryTools.getBatteryPercentage();
			String status = null;
			// Below 15% the low notice is shown, and with auto mode on, mode 2 is stored and
			// boosted is set true. Later, at 15% or more with boosted still true and auto on, mode
			// 1 is stored and boosted is cleared, so the recovery notice comes once. With auto
			// off, boosted stays true and the recovery notice repeats on each run.
			if( 15 > batteryLevel )
			{
				status = "Your battery level is low!";
				if( autoChecked )
				{
					publishProgress( 2 );
					status = "Your battery usage was optimized!";
				}
			}
			else if( boosted )
			{
				if( autoChecked )
					publishProgress( 1 );
				status = "Your battery level is now at good condition!";
			}
			if( noticesChecked && null != status )
			{
				Notification notification = new Notification(); 
				notification.icon = R.drawable.ic_launcher;
				notification.when = System.currentTimeMillis();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
				Intent intent = new Intent( getBaseContext(), SplashActivity.class );
				PendingIntent activity = PendingIntent.getActivity( getBaseContext(), 0, intent, 0 );
				
				notification.setLatestEventInfo( getBaseContext(), "Battery level - "+batteryLevel+"%", status, activity );
				
				NotificationManager notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
				notificationManager.notify( MB_NOTIFY, notification );
			}
			NetworkChangeReceiver.save=true;
			return null;
		}

		@Override
		protected void onProgressUpdate( Integer... progress ) 
		{			
			// Runs on the main thread; boosted is true only for mode 2, so any other published
			// value clears it.
			SharedPreferences.Editor editor = mySettings.edit();
					
			editor.putInt("radio", progress[0]);
			editor.putBoolean("boosted", 2 == progress[0]);
			
			editor.commit();		
		}
	}
}
