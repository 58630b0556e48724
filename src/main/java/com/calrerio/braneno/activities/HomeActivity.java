package com.calrerio.braneno.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calrerio.braneno.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The app's hub, opened by MainActivity after the splash screen.
 */
public class HomeActivity extends AppCompatActivity {

    private final String logTag = "HomeActivity";
    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_activity_layout);

        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            TextView toolbarTitle = findViewById(R.id.toolbarTitle);
            toolbarTitle.setText(R.string.app_name);
        }
    }
}
