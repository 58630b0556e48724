/*
 * Tracks whether the app is in the foreground and reacts to each change, and does one-time setup
 * when the process starts. The app counts as backgrounded when the screen turns off or when
 * onTrimMemory reports that all UI is hidden. The first activity resume after that counts as a
 * return to the foreground. On that return the app starts InternetConnectionMonitorService if it
 * is not already running, or, in demo mode, fills in fixed temperature readings. onCreate tags
 * crash reports with the stored device serial, reads the demo flag, creates the shared database
 * source, and installs the default font before it registers the detection hooks.
 */
package com.calrerio.braneno;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.calrerio.braneno.services.InternetConnectionMonitorService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.db.MainDbDataSource;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

import io.github.inflationx.viewpump.ViewPump;

public class SmartAnalysisApplication extends MultiDexApplication {
    public static String TAG = "SmartAnalysisApplication";

    /**
     * Starts as true so that the first onActivityResumed after launch counts as entering the
     * foreground. The lifecycle callback, the screen-off receiver and onTrimMemory all read and
     * write this flag, and all three run on the main thread.
     */
    private boolean inBackground = true;

    /**
     * Only onActivityResumed does any work; the other callbacks are empty because the interface
     * requires them. Resuming clears the flag before calling onEnterForeground, so switching
     * between activities does not repeat the service check; only a resume after a background
     * signal does.
     */
    private void registerActivityCallbacks() {
        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityResumed(Activity activity) {
                if (inBackground) {
                    inBackground = false;
                    onEnterForeground();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * A screen-off counts as going to the background even if an activity is still on top, so the
     * first resume after the screen comes back on triggers the foreground work again.
     */
    private void registerScreenOffReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // ACTION_SCREEN_OFF is only delivered to receivers registered at run time, so it is
        // registered here on the application and kept for the life of the process.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                inBackground = true;
                onEnterBackground();
            }
        }, filter);
    }

    private void onEnterBackground () {
        FileLogger.debug(TAG, "TESTING BACKGROUND: App is in background");
    }

    /**
     * In demo mode no service is started; instead the two shared temperature strings get fixed
     * values, so screens have readings to show without a device.
     */
    private void onEnterForeground() {
        FileLogger.debug(TAG, "TESTING BACKGROUND: App is in foreground");
        if (!AppConstants.demoMode) {
            try {
                // The running check keeps the service from being started a second time. Any
                // exception from the check or from startService is printed and dropped, so a
                // failed start never stops the foreground transition.
                if (!AppConstants.isServiceRunning(this, InternetConnectionMonitorService.class)) {
                    startService(new Intent(this, InternetConnectionMonitorService.class));
                    FileLogger.debug(TAG, "TESTSERVICE: InternetConnectionMonitorService started");
                } else {
                    FileLogger.debug(TAG, "TESTSERVICE: InternetConnectionMonitorService already started");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppConstants.temperature1 = "25.00";
            AppConstants.temperature2 = "37.00";
        }
    }

    @Override
    protected  void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
            // The serial stored in shared preferences is attached to crash reports. An empty
            // string means no device has ever been connected, and a placeholder text is used
            // instead. Errors here are caught so that setting up crash reporting cannot abort
            // startup.
            SharedPreferences preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String productSn = preferences.getString(getString(R.string.product_sn_shared_pref), "");
            if (!"".equals(productSn)) {
                instance.setCustomKey("smart_device", productSn);
            } else {
                instance.setCustomKey("smart_device", "Never connected to a S.A. device");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Demo mode is a setting: the boolean resource demo_mode (res/values/strings_home.xml)
        AppConstants.demoMode = getResources().getBoolean(R.bool.demo_mode);

        // Creating the internal database
        AppConstants.setDataSource(new MainDbDataSource(getApplicationContext()));

        // Roboto-Light becomes the default font for inflated views, and the fontPath attribute
        // lets a layout override it. The font only applies in activities that wrap their context
        // with ViewPumpContextWrapper, as AccountActivity does.
        CalligraphyConfig config = new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Roboto-Light.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build();
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(config)).build());

        // Init background detection code
        registerActivityCallbacks();
        // Both hooks are registered last, so demoMode and the data source are already set when the
        // first foreground event runs onEnterForeground.
        registerScreenOffReceiver();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // TRIM_MEMORY_UI_HIDDEN means that no UI of the app is visible any more, so it is treated
        // the same way as a screen-off.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            inBackground = true;
            onEnterBackground();
        }
    }
}
