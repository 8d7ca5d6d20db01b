/*
 * Main screen of the battery booster. It shows battery level, temperature and estimated time left,
 * refreshed every 5 s by a Runnable that reposts itself on the UI Handler, and it hosts the
 * auto-boost, notification and boost buttons. Settings live in the "BatteryBooster" shared
 * preferences, which ModesActivity and NetworkChangeReceiver also read and write. The key entries
 * are the "radio" mode index (0 none, 1 regular, 2 special, 3 sleep) and the saved radio and
 * brightness states. Toggles are committed at once, then the hourly BatteryBoosterService alarm is
 * re-armed and the ongoing notification redrawn. A boost shows a timed progress dialog while
 * radios, brightness and background processes are changed directly on the UI thread.
 */
package hundred.five.easybatterysaver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import hundred.five.tools.ads.HfAds;

public class MainActivity extends Activity {

    protected Vibrator vib = null;
    protected Handler handler = null;
    /**
     * Posted in onCreate and onResume and removed in onPause. Each run reposts itself 5000 ms
     * later, so it keeps cycling until it is removed.
     */
    protected Runnable batStatUpdate = null;
    protected HfAds hfAds = null;
    protected AppRater appRater = null;
    protected SharedPreferences mySettings;
    /**
     * In-memory copies of the "autoChecked" and "noticesChecked" preferences, both defaulting to
     * true. The click handlers flip them and commit them back before acting.
     */
    protected boolean autoChecked;
    protected boolean noticesChecked;
    protected ProgressWheel pw;
    protected BroadcastReceiver mReceiver = null;
    /**
     * Most recent boost task, kept so onDestroy can cancel it and close its dialog. It stays null
     * until the first boost.
     */
    private DialogTask dialogTask = null;

    protected static final int PLUS_ONE_REQUEST_CODE = 0;
    /**
     * Minimum gap between boosts in milliseconds: 600000 ms is 10 minutes.
     */
    private static final long BOOST_PERIOD = 600000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set main app view no title, full screen, create ads.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hfAds = new HfAds(this, new HfAds.OnSplashClose() {
                    @Override
                    public void onSplashClose() {
                    }
                }
        );

        setContentView(R.layout.activity_main);

        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mySettings = getSharedPreferences("BatteryBooster", Context.MODE_PRIVATE);

        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/SansitaOne.ttf");
        TextView t = (TextView) findViewById(R.id.logoTextView);
        t.setTypeface(tf);
        t = (TextView) findViewById(R.id.batTempTextView);
        t.setTypeface(tf);
        t = (TextView) findViewById(R.id.batTempValueTextView);
        t.setTypeface(tf);
        t = (TextView) findViewById(R.id.batLevelTextView);
        t.setTypeface(tf);
        t = (TextView) findViewById(R.id.batLevelValueTextView);
        t.setTypeface(tf);

        tf = Typeface.createFromAsset(this.getAssets(), "fonts/Helvetica.ttf");
        ((TextView) findViewById(R.id.timeValueTextView)).setTypeface(tf);

        // size the progress wheel relative to the screen height
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // The wheel is a square five twelfths of the screen height. For example, a 1920 px screen
        // gives 1920 * 5 / 12 = 800 px; multiplying before dividing keeps integer precision.
        int size = (metrics.heightPixels * 5) / 12;
        pw = (ProgressWheel) findViewById(R.id.pw_spinner);
        pw.getLayoutParams().height = size;
        pw.getLayoutParams().width = size;
        // Placeholder until the first refresh, which runs 200 ms later and overwrites it.
        pw.setProgress(90);
        pw.setText("");

        // switches state of auto boost and notifications
        autoChecked = mySettings.getBoolean("autoChecked", true);
        noticesChecked = mySettings.getBoolean("noticesChecked", true);

        ImageView auto = (ImageView) findViewById(R.id.autoImageView);
        ImageView notice = (ImageView) findViewById(R.id.noticesImageView);
        auto.setImageResource(autoChecked ? R.drawable.auto_enabled : R.drawable.auto_disabled);
        notice.setImageResource(noticesChecked ? R.drawable.notices_enabled : R.drawable.notices_disabled);

        //mode checkbox default state: none mode
        if (0 == mySettings.getInt("radio", 0)) {
            SharedPreferences.Editor ed = mySettings.edit();
            ed.putBoolean("Bloetooth", BatteryCalcs.hasBluetooth());
            ed.putBoolean("AirplaneMode", BatteryCalcs.hasAirplaneMode(this));
            ed.putBoolean("MobileData", BatteryCalcs.getMobileDataEnabled(this));
            ed.putBoolean("WiFi", BatteryCalcs.getWiFiStatus(this));
            ed.putInt("ScreenBrightness", BatteryCalcs.getScreenBrightness(getContentResolver()));
            ed.commit();
        }

        // Redraws or clears the ongoing notification from the freshly loaded noticesChecked and
        // the stored mode.
        checkNotifications();
        BatteryTools.startReceiver(this);

        // periodic battery stats refresh; callbacks are cleared on pause.
        handler = new Handler();
        batStatUpdate =
                new Runnable() {
                    @Override
                    public void run() {
                        setLeft(BatteryCalcs.getMinutesLeft(MainActivity.this));
                        setPercentage(BatteryTools.getBatteryPercentage());
                        setTemperature(BatteryTools.getBatteryTemperature());
                        handler.postDelayed(this, 5000);
                    }
                };

        // start the battery stats refresh
        handler.postDelayed(batStatUpdate, 200);

        // screen on/off receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        // Stays registered until onDestroy, which unregisters it.
        registerReceiver(mReceiver, filter);

        //Ads load
        hfAds.onCreate();

        // App Rater
        appRater = new AppRater(this);
    }

    // Set all visual elements
    protected void setPercentage(int temp) {
        // The percentage is scaled by 3.6, so 0–100 maps to 0–360 on the wheel. For example, 50%
        // gives 180 and 100% gives 360.
        TextView tv = (TextView) findViewById(R.id.batLevelValueTextView);
        tv.setText(temp + "%");
        //set the progress circle
        pw.setProgress((int) (temp * 3.6));
    }

    protected void setLeft(float minutes) {
        ((TextView) findViewById(R.id.timeValueTextView)).setText(formatLeftTime(minutes));
    }

    protected void setTemperature(int temp) {
        ((TextView) findViewById(R.id.batTempValueTextView)).setText(temp + getResources().getString(R.string.degree_sign));
    }

    /**
     * Splits a minute count into whole hours and remaining minutes, truncating fractions. For
     * example, 135.7 gives 2 and 15, so "2h 15m".
     */
    protected String formatLeftTime(float fLeft) {
        int iLeft = (int) (fLeft / 60);
        int iLeftMin = (int) (fLeft % 60);
        return "" + iLeft + "h " + iLeftMin + "m";
    }

    // navigation to other activities
    public void onTasksClick(View v) {
        vib.vibrate(30);
        Intent newActivity = new Intent(this, TasksActivity.class);
        startActivity(newActivity);
    }

    public void onModesClick(View v) {
        vib.vibrate(30);
        Intent newActivity = new Intent(this, ModesActivity.class);
        startActivity(newActivity);
    }

    /**
     * Shows a non-clearable notification naming the stored mode only when notices are on and the
     * mode is above 0; otherwise it cancels every notification this app has posted. The mode
     * indexes ModesActivity.modeMessages, so it must stay within 0–3.
     */
    protected void checkNotifications() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (noticesChecked && mySettings.getInt("radio", 0) > 0) {
            Notification n = new Notification();
            n.icon = R.drawable.ic_launcher;
            n.when = System.currentTimeMillis();
            n.flags |= Notification.FLAG_NO_CLEAR;

            Intent intent = new Intent(getBaseContext(), SplashActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
            n.setLatestEventInfo(this, "Battery Booster", ModesActivity.modeMessages[mySettings.getInt("radio", 0)], pIntent);
            // Uses BatteryBoosterService.MB_NOTIFY as the ID, so it replaces, rather than stacks
            // with, other notifications posted under that ID, such as the one from
            // NetworkChangeReceiver.
            nm.notify(BatteryBoosterService.MB_NOTIFY, n);
        } else {
            nm.cancelAll();
        }
    }

    public void onAutoBtnClick(View v) {
        vib.vibrate(30);
        //create toast for notifying the user
        CharSequence text = "";
        autoChecked = !autoChecked;
        // persist the setting
        SharedPreferences.Editor ed = mySettings.edit();
        ed.putBoolean("autoChecked", autoChecked);
        ed.commit();
        checkService();
        if (autoChecked) {
            text = "Auto boost in the background is now enabled";
        } else {
            text = "Auto boost in the background is now disabled";
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

        //toggle the picture
        ImageView iv = (ImageView) v;
        iv.setImageResource(autoChecked ? R.drawable.auto_enabled : R.drawable.auto_disabled);

    }

    public void onNoticesBtnClick(View v) {
        vib.vibrate(30);
        //create toast for notifying the user
        CharSequence text = "";
        // Committed before checkNotifications runs, and that method reads this field, so the
        // notification follows the new choice at once.
        noticesChecked = !noticesChecked;
        // persist the setting
        SharedPreferences.Editor ed = mySettings.edit();
        ed.putBoolean("noticesChecked", noticesChecked);
        ed.commit();
        checkService();
        checkNotifications();
        if (noticesChecked) {
            text = "Notifications are now enabled";
        } else {
            text = "Notifications are now disabled";
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

        //toggle the picture
        ImageView iv = (ImageView) v;
        iv.setImageResource(noticesChecked ? R.drawable.notices_enabled : R.drawable.notices_disabled);
    }

    // boost button handle with vibrator interaction
    public void onBoostBtnClick(View v) {
        vib.vibrate(30);

        // With no recorded boost the default 0 makes the gap huge, so the first boost passes. A
        // boost 5 minutes after the last one (300000 ms) is refused.
        long lastDate = mySettings.getLong("date_lastBoosted", 0);
        long now = System.currentTimeMillis();

        if (now - lastDate > BOOST_PERIOD) {

            // The dialog only steps through messages on a timer. The real changes below run right
            // away on the UI thread while it shows.
            dialogTask = new DialogTask();
            dialogTask.execute();

            // Bluetooth and Wi-Fi are left alone when airplane mode is on.
            if (!BatteryCalcs.hasAirplaneMode(this)) {
                BatteryCalcs.setBluetooth(false);
                BatteryCalcs.setWiFi(this, false);
            }
            // SCREEN_BRIGHTNESS takes 0–255, so 100 is a little under 40%.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);

            //close all background apps
            final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
            // Asks the system to kill each process in the running-process list by its name.
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : list) {
                activityManager.killBackgroundProcesses(runningAppProcessInfo.processName);
            }

            // Records the time read by the 10-minute check above and sets the stored mode to 1, so
            // later notification redraws show the regular mode message.
            SharedPreferences.Editor ed = mySettings.edit();
            ed.putLong("date_lastBoosted", System.currentTimeMillis());
            ed.putInt("radio", 1);
            ed.commit();

        } else {
            Toast.makeText(this, "Battery usage is at good stage, please boost later.", Toast.LENGTH_SHORT).show();
        }

    }

    // Handle boost dialog
    private class DialogTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Created in onPreExecute and also dismissed by onDestroy, so it is set once the task has
         * started.
         */
        private ProgressDialog progressDialog;

        DialogTask() {

        }

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog shown before the background sleeps begin; its first message
            // covers the first 2 s.
            progressDialog = ProgressDialog.show(MainActivity.this, "", "Stopping Bluetooth...", true);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Sleeps 2000, 1000, 1500 and 1500 ms, about 6 s in all, publishing steps 1–3 between
            // the sleeps. It does no other work.
            SystemClock.sleep(2000); // Simulate doing something that takes a while
            publishProgress(1); //Update the dialog
            SystemClock.sleep(1000); // Simulate that takes a while
            publishProgress(2);
            SystemClock.sleep(1500); // Simulate that takes a while
            publishProgress(3);
            SystemClock.sleep(1500); // Simulate that takes a while
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... n) {

            // Each step number picks the next message; any other value leaves the text unchanged.
            switch (n[0]) {
                case 1:
                    progressDialog.setMessage("Stopping WiFi...");
                    break;
                case 2:
                    progressDialog.setMessage("Reducing screen brightness...");
                    break;
                case 3:
                    progressDialog.setMessage("Killing background processes...");
                    break;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // onPostExecute runs on the UI thread, and onDestroy cancels the task, so the rating
            // prompt and the dismiss are both safe to call from here.
            appRater.doRate();
            progressDialog.dismiss();
        }
    }

    // reschedule the background service to run every hour
    private void checkService() {
        // A PendingIntent with request code 0 and an equal Intent matches the one from earlier
        // calls and from ModesActivity. As a result, cancel removes the old alarm and setRepeating
        // replaces it rather than adding a second one.
        Intent newIntent = new Intent(this, BatteryBoosterService.class);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        PendingIntent pi = PendingIntent.getService(this, 0, newIntent, 0);

        am.cancel(pi);
        // ELAPSED_REALTIME fires right away and then hourly but does not wake a sleeping device;
        // an alarm missed while asleep is delivered on wake.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, pi);
    }

    @Override
    protected void onPause() {
        // Re-arming on every pause and resume restarts the hourly cycle, so the service also runs
        // immediately each time.
        checkService();
        // Stops the refresh loop while hidden; onResume posts it again.
        handler.removeCallbacks(batStatUpdate);
        super.onPause();
        hfAds.onPause();
    }

    @Override
    protected void onResume() {
        checkService();
        handler.postDelayed(batStatUpdate, 200);
        super.onResume();
        hfAds.onResume();
    }

    @Override
    public void onBackPressed() {
        // The ads helper decides whether back leaves the screen; when it returns false the
        // activity stays.
        if (hfAds.onBackPressed(appRater)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A boost dialog still stepping must not rate or dismiss on a screen that is gone.
        if (null != dialogTask) {
            // cancel(false) lets the sleeps run out, but it ends the task in onCancelled instead
            // of onPostExecute.
            dialogTask.cancel(false);
            dialogTask.progressDialog.dismiss();
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

}
