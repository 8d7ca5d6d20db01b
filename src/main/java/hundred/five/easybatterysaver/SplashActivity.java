/*
 * Shows a full-screen splash while HfAds loads an ad, then opens MainActivity when the ad closes
 * or when a timeout fires before the ad loaded. One Handler and one timeout Runnable are shared by
 * the lifecycle callbacks. onResume schedules the timeout, and onPause cancels it and shortens
 * later waits. The network callback reschedules the timeout for 3 seconds.
 */
package hundred.five.easybatterysaver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import hundred.five.tools.ads.HfAds;

public class SplashActivity extends Activity {

    private Handler handler = null;
    private Runnable timeoutRunnable = null;
    private boolean admobLoaded = false;
    /**
     * The first resume waits 15000 ms, and any resume after a pause waits 5000 ms.
     */
    private int timeOut = 15000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_layout);

        handler = new Handler();

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                //ad did not load in time, move to main
                if(!admobLoaded) {
                    HfAds.stopAdmob();
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    SplashActivity.this.finish();
                }
            }
        };

        HfAds.init(this, new HfAds.OnAdmob() {
            @Override
            public void onLoad() {
                //mark admob as loaded
                admobLoaded = true;
            }

            @Override
            public void onClose() {
                //move to main
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                SplashActivity.this.finish();
            }

            @Override
            public void onNetwork() {
                //wait for 3 seconds for internet to come back
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 3000);
            }
        });
    }

    @Override
    protected void onResume() {
        //resume admob
        HfAds.resumeAdmob();
        // No removal is needed here because onPause always cancels the timeout that was posted.
        handler.postDelayed(timeoutRunnable, timeOut);
        super.onResume();
    }

    @Override
    protected void onPause() {
        timeOut = 5000;
        //pause
        HfAds.stopAdmob();
        handler.removeCallbacks(timeoutRunnable);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        //back is ignored on the splash screen
    }
}
