/*
 * Starts the playback service when the activity is first created and stops it only when the
 * activity is really finishing.
 */
package com.rallavik.webradio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, so that turning the screen opens no second stream.
        if (savedInstanceState == null) {
            startService(new Intent(this, MyService.class));
        }
    }

    @Override
    protected void onDestroy() {
        // This is false when a configuration change destroys the activity, so a rotation leaves
        // playback running.
        if (isFinishing()) {
            stopService(new Intent(this, MyService.class));
        }
        super.onDestroy();
    }

}
