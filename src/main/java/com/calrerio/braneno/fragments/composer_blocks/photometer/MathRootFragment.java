/*
 * Hosts a math block as a two-tab pager. The first tab is a MathFragment built with the operation
 * read from this block's JSON params, and the second is a MathResultsFragment that plots results
 * passed in through addResult. onCreateView parses params, restoring params and id from saved
 * state when they were not passed in, and records itself in mathRootFragment. It also sets up the
 * ViewPager and tabs, but the adapter is attached only when setMenuVisibility(true) is called,
 * once per such call. Both child fragments are created lazily by the adapter and cached in fields
 * of this class.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.model.AnalysisOutputData;
import app.listeners.AnalysisStepListener;

import java.util.ArrayList;
import java.util.List;

import app.analysis.FileLogger;
import app.analysis.StepResult;

public class MathRootFragment extends ExperimentBlockFragment {

    private final String TAG = "MathRootFragment";

    private MathRootFragment mathRootFragment;

    private ViewPager viewPager;

    private ArrayList<StepResult> mStepResults;

    private String operation;
    private List<Object> points;
    private ArrayList<String> sampleNames;
    private String selectedLed;

    /**
     * Requires the results page to exist already: until the adapter's getItem(1) has run,
     * mathResultsFragment is null.
     */
    public void addResult(String sampleName1, String sampleName2, String operation, MathFragment.Operand result) {
        mathResultsFragment.addResult(new MathResultsFragment.OperationResult(sampleName1, sampleName2, operation, result));
    }

    /**
     * Builds both pages on demand and stores them in the enclosing fragment's fields, so each
     * fresh adapter created in setMenuVisibility returns the same instances instead of new ones.
     */
    public class MathPagerAdapter extends FragmentStatePagerAdapter {

        public MathPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {

            if (position == 0) {
                if (mathFragment == null) {
                    // MathFragment gets the operation parsed in onCreateView, this root (also
                    // assigned there) and the host's BLE connection. The host must be an
                    // ExecutorActivity for the cast to succeed.
                    mathFragment = new MathFragment(onExperimentStepCompletedListener, operation, mathRootFragment, ((ExecutorActivity) getActivity()).getBleConnection());
                }
                return mathFragment;
            } else if (position == 1) {
                if (mathResultsFragment == null)
                    mathResultsFragment = new MathResultsFragment();
                return mathResultsFragment;
            }
            // Only positions 0 and 1 exist, since getCount returns 2.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.compute_button);
            } else if (position == 1) {
                return getString(R.string.compute_results);
            }
            return null;
        }


    }

    private MathPagerAdapter mathPagerAdapter;

    private MathFragment mathFragment = null;
    private MathResultsFragment mathResultsFragment = null;

    private String id, params, graphicalParams, bgImageParams;


    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    private String classId = "MathRootFragment";
    /**
     * Handed on to MathFragment when the compute page is created.
     */
    private AnalysisStepListener onExperimentStepCompletedListener;

    public MathRootFragment() {
    }

    @SuppressLint("ValidFragment")
    public MathRootFragment(AnalysisStepListener onExperimentStepCompletedListener, String params, String graphicalParams, String bgImageParams, String id, AnalysisAdditionalInfo analysisAdditionalInfo) {
        super(onExperimentStepCompletedListener);
        this.onExperimentStepCompletedListener = onExperimentStepCompletedListener;
        this.id = id;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }


    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getParams() {
        return params;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public void setBgImageParams(String bgImageParams) {
        this.bgImageParams = bgImageParams;
    }

    @Override
    public void setBlockId(String blockId) {
        this.id = blockId;
    }

    @Override
    public void setData(AnalysisOutputData outputAnalysisData) {

    }

    @Override
    public AnalysisOutputData getOutputAnalysisData() {
        return null;
    }

    @Override
    public ExperimentBlockFragment initData(AnalysisOutputData outputAnalysisData) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FileLogger.debug(TAG, "onCreateView: called.");

        View view = inflater.inflate(R.layout.analysis_block_math_root_fragment, container, false);

        // When the system recreates this fragment through the no-arg constructor, only params and
        // id come back, from the bundle written in onSaveInstanceState. graphicalParams,
        // bgImageParams and the listener are not saved.
        if (params == null && savedInstanceState != null) {
            params = savedInstanceState.getString("params");
            id = savedInstanceState.getString("id");
        }

        FileLogger.debug(TAG, "I am MathRootFragment and params = " + this.params + " (my id is " + this.id + ")");

        mathRootFragment = this;

        // params must be a JSON array whose first object has a string "operation"; any other shape
        // makes the Gson calls here throw.
        JsonArray mathInfo = new JsonParser().parse(params).getAsJsonArray();

        operation = mathInfo.get(0).getAsJsonObject().getAsJsonPrimitive("operation").getAsString();

        viewPager = view.findViewById(R.id.mathViewPager);

        // Keeps both pages alive while switching tabs, so the results page and its chart are not
        // destroyed.
        viewPager.setOffscreenPageLimit(2);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The tabs take their titles from getPageTitle once an adapter is set.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("params", params);
        outState.putString("id", id);
    }

    /**
     * Restores nothing; it only checks for a section keyed by classId and logs when it is missing.
     * The input must parse as a JSON object.
     */
    @Override
    public void recoverPartialAnalysis(String partialAnalysis) {
        super.recoverPartialAnalysis(partialAnalysis);

        FileLogger.debug(TAG, "------------ Recovering status...");

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(partialAnalysis).getAsJsonObject();

        JsonObject myAnalysisObject = jsonObject.getAsJsonObject(classId);

        if (myAnalysisObject == null) {
            FileLogger.debug(TAG, "------------------ Status info not found for " + classId);
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        FileLogger.debug(TAG, "visible = " + visible);

        // viewPager comes from onCreateView, so a visible call must not arrive before the view
        // exists. A new adapter is attached on every visible call, but it hands back the cached
        // page fragments.
        if (visible) {

            mathPagerAdapter = new MathPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(mathPagerAdapter);
        }
    }
}
