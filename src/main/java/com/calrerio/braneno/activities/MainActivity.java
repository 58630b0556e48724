/*
 * Runs the splash screen. It loads a saved data file when only one sensor is used, makes sure an
 * app ID exists in shared preferences, and then opens HomeActivity after two seconds. The delayed
 * launch goes through one Handler: onStop cancels it, and onRestart schedules it again, so
 * HomeActivity opens only after the splash has been visible for the full delay.
 */
package com.calrerio.braneno.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.calrerio.braneno.R;

import java.io.File;
import java.security.SecureRandom;

import app.analysis.RandomStringGenerator;
import app.analysis.AppConstants;
import app.analysis.FileLogger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class MainActivity extends AppCompatActivity {

    private final String logTag = "MainActivity";

    /**
     * Created with the activity on the main thread, so the posted launch runs on the main looper.
     */
    private final Handler homeLaunchHandler = new Handler();

    private void scheduleHomeLaunch() {
        homeLaunchHandler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                // CLEAR_TOP removes any activities above an existing HomeActivity in the task, and
                // finish() then removes the splash, so Back never returns to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(0, R.anim.splashscreen_fade_out);
            }
        }, 2000);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splashscreen_activity);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Load the saved data file, if any, when only one sensor is used
        if (! AppConstants.dualSensors) {
            try {
                File outputFile = new File(AppConstants.dataDirectory + AppConstants.dataFileName);
                // The file is imported only if it exists. Any failure is printed and the splash
                // goes on.
                if (outputFile.exists()) {
                    AppConstants.importFile(outputFile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // See if the app ID has been defined. If not, generate and store one
        SharedPreferences prefs =  getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        // An empty default marks a missing ID, so an ID is generated only on first launch or after
        // the preferences are cleared.
        String appId = prefs.getString(getString(R.string.app_that_managed_leds), "");
        if ("".equals(appId)) {
            SecureRandom random = new SecureRandom();
            // Builds a 10-character ID from the given character set using SecureRandom.
            RandomStringGenerator randomStringGenerator = new RandomStringGenerator(10, random, "0123456789ACEFGHJKLMNPQRUVWXYabcdefhijkprstuvwx");
            String generatedStringId = randomStringGenerator.generate();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.app_that_managed_leds), generatedStringId);
            editor.apply();
            FileLogger.debug(logTag, "Created a new App ID: " + generatedStringId);
        } else {
            FileLogger.debug(logTag, "The App ID is " + appId);
        }

        // Display splashscreen for 2 seconds and then launch the home screen
        scheduleHomeLaunch();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        scheduleHomeLaunch();
    }

    @Override
    protected void onStop() {
        // Removes the pending launch, so leaving the splash within two seconds does not start
        // HomeActivity in the background.
        homeLaunchHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
