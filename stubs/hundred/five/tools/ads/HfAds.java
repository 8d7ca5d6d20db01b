/*
 * Stand-in for the ad service, which is not rebuilt here. No ad ever loads: init reports nothing,
 * so the splash screen's own timeout moves on; the banner calls do nothing. onBackPressed hands
 * the back press to the rating prompt, so a due prompt takes it and back leaves otherwise.
 */
package hundred.five.tools.ads;

import android.app.Activity;

import hundred.five.easybatterysaver.AppRater;

public class HfAds {

    public interface OnSplashClose {
        void onSplashClose();
    }

    public interface OnAdmob {
        void onLoad();

        void onClose();

        void onNetwork();
    }

    public HfAds(Activity activity, OnSplashClose onSplashClose) {
    }

    public static void init(Activity activity, OnAdmob onAdmob) {
    }

    public static void stopAdmob() {
    }

    public static void resumeAdmob() {
    }

    public void onCreate() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public boolean onBackPressed(AppRater appRater) {
        return appRater.doRate();
    }
}
