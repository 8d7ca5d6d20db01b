/*
 * Immediately opens SplashActivity and finishes, so this activity does not stay on the back stack.
 */
package hundred.five.easybatterysaver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startActivity(new Intent(this, SplashActivity.class));
        this.finish();
    }

}
