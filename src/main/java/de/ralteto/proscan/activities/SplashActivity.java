/*
 * Shows the splash layout and sets the Crashlytics user id to the installation id. It then
 * switches to PreSelectActivity after a 4000 ms delay. The delay is posted in onResume and
 * cancelled in onPause. Leaving the screen early therefore stops the switch, and coming back
 * restarts the full delay.
 */
package de.ralteto.proscan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.ralteto.proscan.BaseActivity;
import de.ralteto.proscan.Installation;
import de.ralteto.proscan.R;

/**
 * Splash activity/screen
 *
 */
public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";
    private Handler delayedSwitchToSelectActivityHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Crash reports are tagged with the per-installation id returned by Installation.id.
        String uid = Installation.id(this);
        FirebaseCrashlytics.getInstance().setUserId(uid);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // A new handler is created on each resume; it is bound to the main looper, so the delayed
        // switch runs on the UI thread.
        delayedSwitchToSelectActivityHandler = new Handler(getMainLooper());

        // After 4,0 seconds switch to the PreSelectActivity; the splash is finished, so back leaves
        // the app instead of returning to it.
        delayedSwitchToSelectActivityHandler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(SplashActivity.this, PreSelectActivity.class);
                startActivity(intent);
                finish();

                overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
            }
        }, 4000);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // removeCallbacksAndMessages(null) drops every pending post, including the delayed switch.
        // The field is then nulled so a later pause does nothing.
        if (null != delayedSwitchToSelectActivityHandler) {
            delayedSwitchToSelectActivityHandler.removeCallbacksAndMessages(null);
            delayedSwitchToSelectActivityHandler = null;
        }
    }
}
