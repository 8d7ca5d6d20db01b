/*
 * Static helpers that read and toggle device settings (vibration, Bluetooth, airplane mode,
 * brightness, screen timeout, mobile data, Wi-Fi, sync) and turn them into a remaining-time
 * estimate. getMinutesLeft combines those readings with the battery values cached by BatteryTools,
 * so BatteryTools.startReceiver must have run first. Sleep mode works as a chain: checkSleepMode
 * sets airplane mode from the time of day and calls setNextAlarm. setNextAlarm uses calcNextAlarm
 * to schedule SleepModeService at the next 07:00 or 23:30 switch point.
 */
package hundred.five.easybatterysaver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

public class BatteryCalcs
{
	public static boolean hasVibration( Context context )
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int vibr = am.getVibrateSetting( AudioManager.VIBRATE_TYPE_RINGER );
		// On MIUI builds below API 14, vibrate only in silent mode counts as no vibration.
		if( ("MIUI".equals(Build.ID) || Build.MODEL.contains("MI-ONE")) && Build.VERSION_CODES.ICE_CREAM_SANDWICH > Build.VERSION.SDK_INT && AudioManager.VIBRATE_SETTING_ONLY_SILENT == vibr )
		{
			return false;
		}
		// Ringer vibrate settings are 0 for off, 1 for on and 2 for only in silent, so on and
		// silent-only both count as vibration here.
		return 0 < vibr;
	}

	public static boolean hasBluetooth()
	{
		boolean btEnabled = false;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		try
		{
			if( null != bluetoothAdapter )
			{
				// Only STATE_ON gives true; turning on, any other state, no adapter or a thrown
				// exception all leave false.
				switch( bluetoothAdapter.getState() )
				{
				case BluetoothAdapter.STATE_OFF:
				case BluetoothAdapter.STATE_TURNING_OFF:
					btEnabled = false;
					break;
				case BluetoothAdapter.STATE_ON:
					btEnabled = true;
					break;
				}
			}
		}
		catch( Exception e )
		{
			
		}
		return btEnabled;
	}

	public static void setBluetooth( boolean state )
	{
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if( null != btAdapter )
		{
			if( state ) btAdapter.enable();
			else btAdapter.disable();
		}
	}

	public static boolean hasAutoSync()
	{
		return ContentResolver.getMasterSyncAutomatically();
	}
	
	@SuppressLint({ "NewApi", "InlinedApi" })
	public static boolean hasAirplaneMode( Context context )
	{
		// Below API 17 the flag lives in Settings.System, and from 17 on in Settings.Global.
		if( Build.VERSION_CODES.JELLY_BEAN_MR1 > Build.VERSION.SDK_INT )
			return 0 != Settings.System.getInt( context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0 );
		return 0 != Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0 );
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	public static void setAirplaneMode( Context context, int state )
	{
		// Acts only below API 17; on later versions the call changes nothing. The broadcast with
		// the boolean "state" extra tells listeners that the mode changed.
		if( Build.VERSION_CODES.JELLY_BEAN_MR1 > Build.VERSION.SDK_INT )
		{
			Settings.System.putInt( context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, state );
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", 0 != state );
			context.sendBroadcast(intent);
		}
	}
	
	
	public static int getScreenBrightness(ContentResolver cr) 
	{
		try 
		{
			return Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS );
		}	
		catch (Exception e) 
		{
			return 77;
		}	  
	}

	public static boolean getScreenBrightnessMode( ContentResolver contentResolver ) 
	{
		try 
		{
			// A missing mode setting reads as manual, which makes getMinutesLeft subtract the
			// brightness penalty.
			return ( Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC == 
				Settings.System.getInt( contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE ) );
		} 
		catch (Settings.SettingNotFoundException e) 
		{
			return false;
		}
	}

	public static int getScreenOffTimeout(ContentResolver contentResolver, int defaultTimeout) 
	{
		try 
		{
			return Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT );
		} 
		catch (Settings.SettingNotFoundException e) 
		{
			return defaultTimeout;
		}  
	}

	public static boolean getScreenOn(Context context) 
	{
		return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
	}
	
	// Hidden API, reached by reflection; assumes enabled when unavailable
	public static boolean getMobileDataEnabled(Context context) 
	{
	    try 
		{
	        Method method = ConnectivityManager.class.getMethod("getMobileDataEnabled"); 
		    return (Boolean) method.invoke( 
		    			context.getSystemService(Context.CONNECTIVITY_SERVICE) 
	    			);
	    }
	    catch (Exception e) 
	    { 
	    } 
	    
	    return true;
	}

	public static void setMobileDataEnabled( Context context, boolean enabled )
	{
	    try 
		{
		    // Gets the manager's private mService object and invokes its
		    // setMobileDataEnabled(boolean). Any failure along the way is swallowed, so the caller
		    // gets no sign whether the switch happened.
		    final ConnectivityManager conman = (ConnectivityManager)
	        		context.getSystemService(Context.CONNECTIVITY_SERVICE);

		    final Class<?> conmanClass = Class.forName(conman.getClass().getName());
	        Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
	        
		    iConnectivityManagerField.setAccessible(true);
		    final Object iConnectivityManager = iConnectivityManagerField.get(conman);
	        final Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
	        
	        final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod(
	        		"setMobileDataEnabled", Boolean.TYPE);
	        setMobileDataEnabledMethod.setAccessible(true);
	
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
	    } 
	    catch (Exception e) 
	    { 
	    }
	}

	public static boolean getWiFiStatus(Context context)
	{
		return ( (WifiManager) context.getSystemService( Context.WIFI_SERVICE ) )
			.isWifiEnabled();
	}

	public static void setWiFi( Context context, boolean state )
	{
		((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled( state );
	}

	/**
	 * Heuristic estimate. delta starts at 300 in airplane mode and loses up to 150 for manual
	 * brightness and up to 50 for notification volume. It gains 150 each for a timeout of 30 s or
	 * less, data off, no vibration, Bluetooth off and sync off, plus 50 for haptics off.
	 */
	public static float getMinutesLeft(Context context)
	{
		AudioManager audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );
		ContentResolver contentResolver = context.getContentResolver();
		float delta = hasAirplaneMode(context) ? 300f : 0.0f;
		
		if( !getScreenBrightnessMode( contentResolver ) )
			delta -= getScreenBrightness( contentResolver )*150.0f/255;

		if( 30000 >= getScreenOffTimeout( contentResolver, 30000 ) )
			delta += 150f;

		if( !getMobileDataEnabled( context ) )
			delta += 150f;

		if( !hasVibration( context ) )
			delta += 150f;

		delta -= (float) audioManager.getStreamVolume( AudioManager.STREAM_NOTIFICATION ) / 
				audioManager.getStreamMaxVolume( AudioManager.STREAM_NOTIFICATION ) * 50.0f;

		if( !hasBluetooth() )
			delta += 150f;

		if( !hasAutoSync() )
			delta += 150f;
		
		if( 1 != Settings.System.getInt( contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1 ) )
			delta += 50f;
		
		// The divisor grows as the battery drains, from 25.5 at 100% to 33.5 at 0%, while the
		// numerator uses the raw level. Example: delta 114.3 and level 50 of scale 100 give a = 4,
		// so (300 + 114.3) * 50 / 29.5 is about 702 minutes.
		float a = 8f*(1f - BatteryTools.getBatteryPercentage()/100f);
		float b = 25.5f;
		float minutesLeft = ( 300f+delta ) * BatteryTools.getBatteryLevel() / ( a+b );
		
		return minutesLeft > 5760? 5760f : minutesLeft;
	}

	public static Calendar calcNextAlarm()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis( System.currentTimeMillis() );

		int curHour = cal.get(Calendar.HOUR_OF_DAY);
		int curMin = cal.get(Calendar.MINUTE);

		// Only the second carries over: 05:40 gives 07:00 today, 23:45 gives 07:00 tomorrow,
		// 14:10 gives 23:30 today.
		if( 7 > curHour ) //early morning sleep
		{
			cal.set( Calendar.HOUR_OF_DAY, 7 );
			cal.set( Calendar.MINUTE, 0 );
		}
		else if( 23 > curHour || ( 23 == curHour && 30 > curMin ) ) //nite sleep
		{
			cal.set( Calendar.HOUR_OF_DAY, 23 );
			cal.set( Calendar.MINUTE, 30 );
		}
		else
		{
			cal.add( Calendar.DAY_OF_YEAR, 1 );
			cal.set( Calendar.HOUR_OF_DAY, 7 );
			cal.set( Calendar.MINUTE, 0 );
		}
		
		return cal;
	}
	
	static public void setNextAlarm( Context context )
	{
		Calendar cal = calcNextAlarm();
		
		Intent longIntent = new Intent( context.getApplicationContext(), SleepModeService.class );
		longIntent.setAction("hundred.five.easybatterysaver.SLEEP_MODE_SERVICE");
		PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 
				0, longIntent, 0);
	
		AlarmManager am = (AlarmManager)( context.getSystemService(Context.ALARM_SERVICE) );
	
		// RTC_WAKEUP fires even while the device sleeps. The PendingIntent matches the one from
		// earlier calls, so set replaces the pending alarm rather than adding another.
		am.set( AlarmManager.RTC_WAKEUP , cal.getTimeInMillis(), pendingIntent );
	}

	public static void checkSleepMode( Context context, boolean forced )
	{
		SharedPreferences settings = 
				context.getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);
			
		// Runs only when forced or when the stored mode is 3; otherwise nothing changes and no new
		// alarm is scheduled.
		if( forced || 3 == settings.getInt("radio", 0) )
		{
			Date date = new Date( System.currentTimeMillis() );
			// Time as HHMM, e.g. 14:05 gives 1405; airplane mode is off from 07:00 and on from
			// 23:30.
			int fullHour = ( ( 100 * date.getHours() ) + date.getMinutes() );
			if( 2330 > fullHour && 700 <= fullHour )
				BatteryCalcs.setAirplaneMode( context, 0 );
			else
				BatteryCalcs.setAirplaneMode( context, 1 );
	
			// Schedules the next switch point, so SleepModeService is started again at 07:00 or
			// 23:30.
			BatteryCalcs.setNextAlarm( context );
	
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("lastChanged", System.currentTimeMillis());
			editor.commit();
		}
	}

}
