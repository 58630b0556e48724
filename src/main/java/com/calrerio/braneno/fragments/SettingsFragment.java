/*
 * Inflates the settings layout, opens the app-private preferences file and binds four switches to
 * boolean keys. Each switch starts from its stored value, or from an AppConstants default, and
 * writes every change straight back. preferences must be set before any bindSwitch call, because
 * both the first read and the later listeners use it.
 */
package com.calrerio.braneno.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.calrerio.braneno.R;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

/**
 * The user's settings (hosted by SettingsActivity): the preferences the app reads for its
 * analyses, each a switch that is written to the preferences file as soon as it changes.
 */
public class SettingsFragment extends Fragment {

    /**
     * Kept as a field because the change listeners read it long after onCreateView returns.
     */
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // getActivity() is only used while the view is being created, so the fragment is attached
        // at this point.
        preferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        bindSwitch(rootView, R.id.colorModeOnlySwitch, R.string.color_mode_only_toggle_shared_pref, AppConstants.colorModeOnlyDefault);
        bindSwitch(rootView, R.id.parallelAnalysisSwitch, R.string.enable_parallel_analysis_shared_pref, AppConstants.defaultParallelAnalysis);
        bindSwitch(rootView, R.id.newDarkSwitch, R.string.enable_get_new_dark_for_every_analysis_shared_pref, AppConstants.defaultDarkRefresh);
        bindSwitch(rootView, R.id.autoUploadSwitch, R.string.enable_auto_upload_to_cloud_shared_pref, AppConstants.defaultAutoUpload);
        return rootView;
    }

    /** Shows the preference keyed prefKey on the switch and stores every change of it. */
    private void bindSwitch(View rootView, int switchId, final int prefKey, boolean defaultValue) {
        SwitchCompat toggle = rootView.findViewById(switchId);
        // The default is used only while the key has never been stored.
        toggle.setChecked(preferences.getBoolean(getString(prefKey), defaultValue));
        // The listener is attached after setChecked, so showing the stored value does not write it
        // back or log it.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() writes in the background and does not block the UI thread.
                preferences.edit().putBoolean(getString(prefKey), isChecked).apply();
                // The log line shows the key's resource name, for example
                // "enable_parallel_analysis_shared_pref = true".
                FileLogger.debug("SettingsFragment", getResources().getResourceEntryName(prefKey) + " = " + isChecked);
            }
        });
    }
}
