/*
 * A sticky service that runs BatteryCalcs.checkSleepMode with false on every start and refuses
 * binding.
 */
package hundred.five.easybatterysaver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SleepModeService extends Service {

    @Override
    public void onStart(Intent intent, int startId) {
        BatteryCalcs.checkSleepMode(this, false);
    }

    @Override
    public int onStartCommand(Intent intent,int flags, int startId) {
        BatteryCalcs.checkSleepMode(this, false);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

}
