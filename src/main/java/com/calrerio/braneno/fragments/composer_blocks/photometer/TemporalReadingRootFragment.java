/*
 * Runs a timed photometer reading as one block of an analysis, shown as two tabs in a ViewPager: a
 * samples page and a graph page, each built once by the inner adapter. On creation it takes lambda
 * from the first object of the JSON params. When recovering, it instead passes the saved interval
 * and duration to ExecutorActivity. recoverPartialAnalysis has to run before onCreateView for
 * recovery to take effect; it reads the entry keyed by classId under "state", and saveState writes
 * the same keys back into the activity's fragment JSON. When the graph page is first built during
 * recovery, stored step results are turned into absorbance values at lambda and replayed on the
 * plot.
 */
package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.FileLogger;
import app.analysis.StepResult;

import app.model.AnalysisOutputData;
import app.listeners.AnalysisStepListener;

import java.util.ArrayList;
import java.util.Date;

public class TemporalReadingRootFragment extends ExperimentBlockFragment {

    private static final String TAG = "TemporalReadingRootFragment";

    /**
     * Stays -1 until parsed from params in onCreateView, restored by recoverPartialAnalysis, or
     * copied from the samples page in saveState; timeInterval and totalDuration follow the same
     * rule without the params source.
     */
    private float lambda = -1;
    private long timeInterval = -1;
    private long totalDuration = -1;
    /**
     * These counters and the file name are saved and restored as they are, then passed to
     * restartPartialAnalysis on the samples page.
     */
    private long totalNumberOfSamples = 0;
    private int processedSamples = 0;
    private int totalProcessedSamples = 0;
    private String temporalReadingFileName = "";
    /**
     * Set only when recoverPartialAnalysis finds an entry for classId; onCreateView then skips
     * parsing lambda from params, and the adapter restarts both pages from the saved progress.
     */
    private boolean recoverFromPastAnalysis = false;
    /**
     * Milliseconds since the epoch, as written by saveState from Date.getTime.
     */
    private long timestampOfLastSave;

    /**
     * Only appended to, by redrawPointsOfPartialAnalysis, with one value for each recovered record
     * of this block that is long enough to reach the lambda index.
     */
    private ArrayList<Float> previousValues = new ArrayList<>();

    private AnalysisAdditionalInfo analysisAdditionalInfo = null;
    private ViewPager viewPager;
    private TemporalReadingPagerAdapter temporalReadingPagerAdapter;
    private TemporalReadingFragment temporalReadingFragment = null;
    private TemporalReadingPlotFragment temporalReadingPlotFragment = null;
    /**
     * Holds this instance once onCreateView runs, so the inner adapter can hand the root to the
     * pages it creates.
     */
    private TemporalReadingRootFragment temporalReadingRootFragment = null;
    private SharedPreferences sharedPref;
    private int reReadingSampleIndex = -1;
    /**
     * Key of this block's entry inside the saved "state" object; both constructors set the same
     * value, so saving and recovery agree.
     */
    private String classId;
    private AnalysisStepListener onExperimentStepCompletedListener;
    private String id;
    private String params;
    private String graphicalParams;
    private String bgImageParams;

    /**
     * Leaves listener, id and params null; onCreateView parses params unless recovering, so
     * setParams has to be called before the view is created.
     */
    public TemporalReadingRootFragment() {
        this.classId = "TemporalReadingRootFragment";
    }

    @SuppressLint("ValidFragment")
    public TemporalReadingRootFragment(AnalysisStepListener listener, String params, String graphicalParams, String bgImageParams, String blockId, AnalysisAdditionalInfo analysisInfo) {
        super(listener);
        // Kept here as well as in the superclass because the adapter passes it to the samples
        // page.
        this.onExperimentStepCompletedListener = listener;
        this.id = blockId;
        this.params = params;
        this.graphicalParams = graphicalParams;
        this.bgImageParams = bgImageParams;
        this.analysisAdditionalInfo = analysisInfo;
        this.classId = "TemporalReadingRootFragment";
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.analysis_block_temporal_reading_read_sample_root_fragment, container, false);
        FileLogger.debug(TAG, "I am TemporalReadingRootFragment and params = " + this.params);
        // Read later in redrawPointsOfPartialAnalysis to choose how dark values are subtracted.
        this.sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Params must be a JSON array whose first object has a "lambda" entry, read as a string
        // and parsed, e.g. [{"lambda":"540"}] gives 540.0; a missing entry or a non-number throws
        // here.
        if (!this.recoverFromPastAnalysis) {
            lambda = Float.parseFloat((new JsonParser()).parse(params).getAsJsonArray().get(0).getAsJsonObject().getAsJsonPrimitive("lambda").getAsString());

        } else {
            ((ExecutorActivity) getActivity()).setStartTime(timeInterval);
            ((ExecutorActivity) getActivity()).setEndTime(totalDuration);
        }
        ((ExecutorActivity) getActivity()).setFragmentThreshold(lambda);

        // Must be set before the adapter can create pages, since getItem passes this reference to
        // them.
        temporalReadingRootFragment = this;
        temporalReadingPagerAdapter = new TemporalReadingPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) inflatedView.findViewById(R.id.readSampleViewPager);
        viewPager.setAdapter(temporalReadingPagerAdapter);
        // With only two pages, a limit of 2 keeps both attached, so switching tabs does not
        // destroy either page.
        viewPager.setOffscreenPageLimit(2);

        TabLayout tabLayout = (TabLayout) inflatedView.findViewById(R.id.tab_layout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        return inflatedView;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getBlockId() {
        return this.id;
    }

    @Override
    public void setBlockId(String blockId) {
        this.id = blockId;
    }

    @Override
    public AnalysisOutputData getOutputAnalysisData() {
        return null;
    }

    @Override
    public void setData(AnalysisOutputData outData) {
    }

    @Override
    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public String getParams() {
        return this.params;
    }

    @Override
    public void setGraphicalParams(String graphicalParams) {
        this.graphicalParams = graphicalParams;
    }

    @Override
    public String getGraphicalParams() {
        return this.graphicalParams;
    }

    @Override
    public void setBgImageParams(String params) {
        this.bgImageParams = params;
    }

    @Override
    public String getBgImageParams() {
        return this.bgImageParams;
    }


    @Override
    public ExperimentBlockFragment initData(AnalysisOutputData analysisOutData) {
        return null;
    }

    public TemporalReadingFragment getTemporalReadingFragment() {
        return this.temporalReadingFragment;
    }

    public TemporalReadingPlotFragment getTemporalReadingPlotFragment() {
        return this.temporalReadingPlotFragment;
    }

    public TemporalReadingRootFragment getTemporalReadingRootFragment() {
        return this.temporalReadingRootFragment;
    }

    /**
     * The plot field is null until the adapter has created the graph page, so this must not be
     * called before that.
     */
    public void setChartXAxisMaxValue(float xAxisMaxValue) {
        temporalReadingPlotFragment.setXAxisMaxValue(xAxisMaxValue);
    }

    @Override
    public void recoverPartialAnalysis(String json) {
        super.recoverPartialAnalysis(json);
        // reads the saved state of this block so that the analysis can restart where it left
        FileLogger.debug(TAG, "------------ Recovering status...");
        // Expects {"state":{<classId>:{...}}}; the "state" object must exist, while the per-class
        // entry may be missing and then only a debug line is logged.
        JsonObject rootJsonObject = (new JsonParser()).parse(json).getAsJsonObject();
        JsonObject topLevelStateJsonObject = rootJsonObject.getAsJsonObject("state");
        JsonObject stateJsonObject = topLevelStateJsonObject.getAsJsonObject(classId);
        if (stateJsonObject != null) {
            // Every value is read as a string and parsed, so a missing or non-numeric key throws
            // before the recovery flag is set.
            timeInterval = Long.parseLong(stateJsonObject.get("timeInterval").getAsString());
            // Stored as "totalDurationValue", the same key saveState writes.
            totalDuration = Long.parseLong(stateJsonObject.get("totalDurationValue").getAsString());
            totalNumberOfSamples = Long.parseLong(stateJsonObject.get("totalNumberOfSamples").getAsString());
            lambda = Float.parseFloat(stateJsonObject.get("lambda").getAsString());
            processedSamples = Integer.parseInt(stateJsonObject.get("processedSamples").getAsString());
            totalProcessedSamples = Integer.parseInt(stateJsonObject.get("totalProcessedSamples").getAsString());
            temporalReadingFileName = stateJsonObject.get("temporalReadingFileName").getAsString();
            timestampOfLastSave = Long.parseLong(stateJsonObject.get("timestamp").getAsString());
            // Reached only after every field parsed, so a partial parse never leaves the block
            // marked as recovering.
            this.recoverFromPastAnalysis = true;
        } else {
            FileLogger.debug(TAG, "------------------ Status info not found for " + this.classId);
        }
    }

    /**
     * Takes live values from the samples page when it exists, otherwise writes the last recovered
     * or initial values, then stores the entry into the activity's fragment JSON.
     */
    public void saveState() {
        long tsLong = new Date().getTime();

        JsonObject state;
        JsonObject fragmentJsonObject = ((ExecutorActivity) getActivity()).getFragmentJson();
        // The fragment JSON must already contain a "state" object; it is changed in place and then
        // handed back to the activity.
        JsonObject jObjectState = fragmentJsonObject.get("state").getAsJsonObject();

        if (temporalReadingFragment != null) {
            timeInterval = temporalReadingFragment.getTimeInterval();
            totalDuration = temporalReadingFragment.getTotalDuration();
            totalNumberOfSamples = temporalReadingFragment.getTotalNumberOfSamples();
            lambda = temporalReadingFragment.getLambda();
            processedSamples = temporalReadingFragment.getAcquiredSpectra();
            totalProcessedSamples = temporalReadingFragment.getTotalAcquiredSpectra();
            temporalReadingFileName = temporalReadingFragment.getTemporalReadingFileName();
        }
        state = new JsonObject();
        state.addProperty("timestamp", tsLong);
        state.addProperty("timeInterval", timeInterval);
        state.addProperty("totalNumberOfSamples", totalNumberOfSamples);
        state.addProperty("lambda", lambda);
        state.addProperty("processedSamples", processedSamples);
        state.addProperty("totalProcessedSamples", totalProcessedSamples);
        state.addProperty("temporalReadingFileName", temporalReadingFileName);
        state.addProperty("totalDurationValue", totalDuration);

        // Replaces any earlier entry under the same key, so each block keeps only its latest
        // state.
        jObjectState.add(this.classId, state);

        ((ExecutorActivity) getActivity()).setFragmentJson(fragmentJsonObject);
    }

    /**
     * Rebuilds, from the activity's stored step results, one absorbance value at lambda for each
     * earlier reading of this block, and collects them in previousValues for the plot.
     */
    private void redrawPointsOfPartialAnalysis() {
        ArrayList<StepResult> fullAnalysisExistingResults = ((ExecutorActivity) getActivity()).getStepResults();
        // Position of lambda within the wavelength list, used to pick a single value from each
        // corrected spectrum.
        int lambdaIndex = AppConstants.findLambdaIndex(lambda);
        int i = 0;
        ArrayList<Float> darkIntensities = new ArrayList<Float>();
        ArrayList<Float> refIntensities = new ArrayList<Float>();
        ArrayList<Float> refAbsorbance = new ArrayList<Float>();
        ArrayList<Float> blankSampleIntensities = new ArrayList<Float>();
        ArrayList<Float> currentSampleIntensities = null;
        // Values from every reference and blank record are appended into one list per type.
        // If there are several dark records, only the last one is kept.
        for (StepResult oldRecord : fullAnalysisExistingResults) {
            if (oldRecord.getX().equals(NetworkCommUtils.spectrumTypeDark)) {
                darkIntensities.clear();
                String[] oldIntensitiesValuesStr = oldRecord.getReadValues().split(",");
                for (String s : oldIntensitiesValuesStr) {
                    darkIntensities.add(Float.parseFloat(s));
                }
            } else if (oldRecord.getX().equals(NetworkCommUtils.spectrumTypeRef)) {
                String[] oldIntensitiesValuesStr = oldRecord.getReadValues().split(",");
                for (String s : oldIntensitiesValuesStr) {
                    refIntensities.add(Float.parseFloat(s));
                }
            } else if (oldRecord.getX().equals(NetworkCommUtils.spectrumTypeBlank)) {
                String[] oldIntensitiesValuesStr = oldRecord.getReadValues().split(",");
                for (String s : oldIntensitiesValuesStr) {
                    blankSampleIntensities.add(Float.parseFloat(s));
                }
            }
        }

        // Mean of all dark values; with no dark record the size is 0 and the float division gives
        // NaN rather than throwing.
        float darkAverageValue = 0;
        for (int f = 0; f < darkIntensities.size(); f++) {
            darkAverageValue += darkIntensities.get(f);
        }
        darkAverageValue /= darkIntensities.size();

        // absorbance of the blank sample, subtracted from every sample below
        if (blankSampleIntensities.size() > 0) {
            // Indexes run over the dark list's length, so the reference and blank lists need at
            // least as many values; with several reference or blank records, these indexes read
            // from the first record's values.
            for (int f = 0; f < darkIntensities.size(); f++) {
                float refStepValue;
                float blankStepValue;
                // With the preference on, each wavelength subtracts its own dark value; otherwise
                // every wavelength subtracts the dark average.
                if (this.sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                    refStepValue = refIntensities.get(f) - darkIntensities.get(f);
                    blankStepValue = blankSampleIntensities.get(f) - darkIntensities.get(f);
                } else {
                    refStepValue = refIntensities.get(f) - darkAverageValue;
                    blankStepValue = blankSampleIntensities.get(f) - darkAverageValue;
                }
                float interpolationStepValue;
                // A non-positive difference gives 0 instead of taking the log, e.g. reference 1000
                // and blank 100 after dark removal give log10(10) = 1.
                if (refStepValue > 0 && blankStepValue > 0)
                    interpolationStepValue = (float) Math.log10(refStepValue / blankStepValue);
                else
                    interpolationStepValue = 0;

                refAbsorbance.add(interpolationStepValue);

            }
        }

        // Only records whose block id matches this block become plot points.
        for (StepResult oldRecord1 : fullAnalysisExistingResults) {
            if (!getBlockId().equals(oldRecord1.getBlockId()))
                continue;
            String[] oldIntensitiesValuesStr = oldRecord1.getReadValues().split(",");
            currentSampleIntensities = new ArrayList<Float>();
            for (String s : oldIntensitiesValuesStr) {
                currentSampleIntensities.add(Float.parseFloat(s));
            }

            ArrayList<Float> absorbanceSampleValue = new ArrayList<>();
            for (i = 0; i < darkIntensities.size(); i++) {
                float refStepValue;
                float sampleStepValue;
                if (this.sharedPref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                    refStepValue = refIntensities.get(i) - darkIntensities.get(i);
                    sampleStepValue = currentSampleIntensities.get(i) - darkIntensities.get(i);
                } else {
                    refStepValue = refIntensities.get(i) - darkAverageValue;
                    sampleStepValue = currentSampleIntensities.get(i) - darkAverageValue;
                }
                float absorbanceStepValue;
                // E.g. reference 800 and sample 80 after dark removal give log10(10) = 1, and a
                // blank absorbance of 0.2 at the same index leaves 0.8; without blank records no
                // subtraction is made.
                if (refStepValue > 0 && sampleStepValue > 0) {
                    if (refAbsorbance.size() > 0) {
                        absorbanceStepValue = (float) Math.log10(refStepValue / sampleStepValue);
                        absorbanceStepValue -= refAbsorbance.get(i);
                    } else
                        absorbanceStepValue = (float) Math.log10(refStepValue / sampleStepValue);
                } else
                    absorbanceStepValue = 0;

                absorbanceSampleValue.add(absorbanceStepValue);
            }

            ArrayList<Float> axesSamplesFloat = AppConstants.computeCorrection(AppConstants.getLambdas(getActivity()), absorbanceSampleValue)[1];

            // The filtered spectrum is corrected against the wavelength list, and element [1] of
            // the returned array supplies the corrected values.
            ArrayList<Float> filteredInterpolatedCurrentSampleAbsorbancies = AppConstants.filterSpectrum(getActivity(), absorbanceSampleValue);
            axesSamplesFloat = AppConstants.computeCorrection(AppConstants.getLambdas(getActivity()), filteredInterpolatedCurrentSampleAbsorbancies)[1];

            // Records too short to reach the lambda index are logged and skipped, so
            // previousValues can hold fewer entries than there are matching records.
            if (axesSamplesFloat.size() > lambdaIndex) {
                previousValues.add(axesSamplesFloat.get(lambdaIndex));
                FileLogger.debug(TAG, "----- Old value: " + axesSamplesFloat.get(lambdaIndex) + " (filteredAbsorbanceSample = " + filteredInterpolatedCurrentSampleAbsorbancies.get(lambdaIndex) + " ; refIntensities.get(lambdaIndex) = " + refIntensities.get(lambdaIndex) + " ; darkAverageValue = " + darkAverageValue + " ; currentSampleIntensities.get(lambdaIndex) = " + currentSampleIntensities.get(lambdaIndex) + " ; lambda = " + lambda + " ; lambdaIndex = " + lambdaIndex + ")");
            } else
                FileLogger.error(TAG, "filteredInterpolatedCurrentSampleAbsorbancies is too short!");
        }
    }

    public long getTimestampOfLastSave() {
        return timestampOfLastSave;
    }

    public long getTimeInterval() {
        return this.timeInterval;
    }

    public long getTotalNumberOfSamples() {
        return this.totalNumberOfSamples;
    }

    public boolean isRecoveringAnalysis() {
        return this.recoverFromPastAnalysis;
    }

    /**
     * Builds the two tab pages on request and caches them in the enclosing fragment's fields, so
     * getters and saveState reach the same instances.
     */
    public class TemporalReadingPagerAdapter extends FragmentStatePagerAdapter {

        public TemporalReadingPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is the samples tab and 1 the graph tab; any other position has no title.
            if (position == 0)
                return getString(R.string.samples);
            else if (position == 1)
                return getString(R.string.graph);
            else
                return null;
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 0:
                    // Built only once; during recovery it is restarted with the saved counters,
                    // lambda and file name before the pager first receives it.
                    if (temporalReadingFragment == null)  {
                        temporalReadingFragment = new TemporalReadingFragment(onExperimentStepCompletedListener, temporalReadingRootFragment);
                        if (recoverFromPastAnalysis) {
                            temporalReadingFragment.restartPartialAnalysis(timeInterval, totalNumberOfSamples, lambda, processedSamples, totalProcessedSamples, temporalReadingFileName, getActivity());
                        }
                    }
                    return temporalReadingFragment;
                case 1:
                    if (temporalReadingPlotFragment == null) {
                        temporalReadingPlotFragment = new TemporalReadingPlotFragment(temporalReadingRootFragment);
                        // Receivers are registered once, right after the graph page is created.
                        temporalReadingPlotFragment.registerBroadcastReceivers();
                        if (recoverFromPastAnalysis) {
                            // Reads the interval and sample count from the samples page, so that
                            // page must already exist; e.g. an interval of 5 and 120 samples set
                            // the x-axis maximum to 600.
                            temporalReadingPlotFragment.setXAxisMaxValue(temporalReadingFragment.getTimeInterval() * temporalReadingFragment.getTotalNumberOfSamples());
                            // Fills previousValues first, then passes the list to the plot so
                            // earlier points are drawn again.
                            redrawPointsOfPartialAnalysis();
                            temporalReadingPlotFragment.redrawPointsOfPartialAnalysis(previousValues);
                        }
                    }
                    return temporalReadingPlotFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Matches the two cases handled in getItem and getPageTitle.
            return 2;
        }
    }
}
