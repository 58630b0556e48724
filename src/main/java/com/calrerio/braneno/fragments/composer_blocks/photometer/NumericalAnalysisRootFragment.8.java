package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.utils.NonSwipeableViewPager;
import h2.AnalysisOutputData;
import java.util.ArrayList;
import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import app.analysis.SampleTag;
import app.analysis.StepResult;

/**
 * The root of a photometer block that moves through a fixed pager of steps. In serial mode each
 * sample runs pages 2 to 8 in turn; in parallel mode all samples are read on page 4 (A1), then
 * again on page 7 (A2).
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    /**
     * The page index is tracked separately in currentPosition and must be kept equal to the
     * pager's current item.
     */
    private NonSwipeableViewPager mPager;

    //mode of execution
    private Boolean serialExecution = null;

    //timer values of the current measurement
    private int currentFirstTimerValue = 0;
    private int currentSecondTimerValue = 0;

    //number of pages in the pager
    private static int NUM_PAGES = 9;

    private boolean recoverFromPastAnalysis = false;

    /**
     * This is set with System.currentTimeMillis() whenever a sample (or the A1 or A2 reading)
     * begins, and it is saved right away.
     */
    private long sampleStartingTimestamp;

    //the samples completed so far in the composed analysis
    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<CalibrationSample>();

    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<SampleTag>();
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<String>();

    private int currentPosition = 0;

    private int samplesNumber = 0;
    private int analyzedSamples = 0;
    private boolean computingA2Values = false;

    /**
     * It is used only for the pH ratio in the parallel A2 pass.
     */
    private float phConstant;

    private LinearLayout topBar;
    private Button editButton;

    private AlertDialog alert2;
    private AlertDialog alert3;

    private ProgressDialog progressDialog;

    /**
     * This may be null; every update checks for that first.
     */
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;

    private long timestampOfLastSave;

    private ExecutorActivity executorActivity;

    /**
     * This is one of four conditions reported by isUpdatingRefDueToTemperature.
     */
    private boolean updatingRefDueToTemperature;

    public long getTimestampOfLastSave() {
        return timestampOfLastSave;
    }

    private boolean samplesNumberSet = false;

    public void goToNextPage() {
        // serialExecution is a Boolean that starts as null; unboxing it here throws
        // NullPointerException unless the mode was set first.
        if (serialExecution) {

            FileLogger.debug("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: In goToNextPage serial execution and currentPosition = " + currentPosition);

            // if first step was still in progress
            if (currentPosition == 0) {
                // The first page advances without needing the sample count.
                mPager.setCurrentItem(++currentPosition);
            } else
                //if number of samples wasn't set yet
                if (samplesNumber == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.samples_number_not_yet_defined), Toast.LENGTH_SHORT).show();
                } else {
                    topBar.setVisibility(View.VISIBLE);
                    ((ExecutorActivity) getActivity()).setLeftSectionCount(0);
                    // Leaving page 1 starts the first sample's timer and saves it before the blank
                    // prompt appears.
                    if (currentPosition == 1) { //second step
                        sampleStartingTimestamp = System.currentTimeMillis();
                        FileLogger.debug("NumericalAnalysisRootFragment", "Setting sampleStartingTimestamp = " + sampleStartingTimestamp + " (serial and currentPosition = " + currentPosition + ")");
                        saveState();

                        //hydrolysis analyses show the hydrolization screen instead of the pager
                        if (AppConstants.FIRST_HYDROLYSIS_ANALYSIS.equals(executorActivity.getCurrentAnalysis())

                                || AppConstants.SECOND_HYDROLYSIS_ANALYSIS.equals(executorActivity.getCurrentAnalysis())
                                ) {
                            mPager.setVisibility(View.GONE);

                            displayHydrolizationScreen();
                            FileLogger.debug("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: mViewPager set to GONE");
                        }

                        // Marks that the count was confirmed; this gates the sample hint shown on
                        // page 7.
                        samplesNumberSet = true;

                        //can now blank
                        alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                        alert2.show();
                    }

                    // if last but 1 step was still in progress
                    if (currentPosition == NUM_PAGES - 2) {
                        // saving result of currently analyzed sample
                        //THIS IS DONE BEFORE ANY STEP MANAGEMENT CODE
                        if (currentCalibrationSample != null) {

                            saveCalibrationSample(currentCalibrationSample);

                            if (numericalAnalysisStep8Fragment != null) {
                                numericalAnalysisStep8Fragment.updateView();
                            }
                        }

                        if (samplesNumberSet && analyzedSamples < samplesNumber) {

                            ((ExecutorActivity) getActivity()).setLeftSectionHint((analyzedSamples + 1) + "/" + samplesNumber);

                            if (currentPosition == NUM_PAGES - 2) {
                                // Setting captions on activity
                                executorActivity.setLeftSectionAlert(currentCalibrationSample.getLabel());
                                executorActivity.setLeftSectionCaption(currentCalibrationSample.getNotes());
                            }

                        }


                    }

                    // if last step (serial) and samples are still to be analyzed: then switching back to step #2
                    if (currentPosition == NUM_PAGES - 1) {
                        //reset measurement card parameters
                        currentFirstTimerValue = 0;
                        currentSecondTimerValue = 0;

                        incrementAnalyzedSamplesNumber();
                        // analyzedSamples was just incremented, so this is the index of the next
                        // sample's name. For example, after the first of 3 samples it is 1, so the
                        // second name is used.
                        int samplesAlreadyAnalyzed = analyzedSamples < 0 ? 0 : analyzedSamples;
                        // The count is capped so a surplus increment cannot push it past
                        // samplesNumber.
                        if (analyzedSamples > samplesNumber) {
                            analyzedSamples = samplesNumber;
                        }
                        if (analyzedSamples < samplesNumber) {
                            sampleStartingTimestamp = System.currentTimeMillis();
                            FileLogger.debug("NumericalAnalysisRootFragment", "Setting sampleStartingTimestamp = " + sampleStartingTimestamp + " (serial and currentPosition = " + currentPosition + ")");
                            saveState();

                            //must reset sample parameters because a new sample must be created
                            currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(samplesAlreadyAnalyzed), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());
                            // Batch and tags are cleared so the new sample does not inherit the
                            // previous sample's values.
                            currentSampleBatch = "";
                            currentCalibrationSampleTags.clear();

                            executorActivity.setLeftSectionEnabled(true);
                            editButton.setEnabled(true);

                            //new sample needed: go to step #2
                            if (AppConstants.FIRST_HYDROLYSIS_ANALYSIS.equals(executorActivity.getCurrentAnalysis())

                                    || AppConstants.SECOND_HYDROLYSIS_ANALYSIS.equals(executorActivity.getCurrentAnalysis())
                                    ) {
                                mPager.setVisibility(View.GONE);

                                displayHydrolizationScreen();
                                FileLogger.debug("NumericalAnalysisRootFragment", "TESTING LED MANAGEMENT: mViewPager set to GONE");
                            }

                            // The assignment keeps currentPosition and the pager in step. It jumps
                            // back to page index 2, so pages 0 and 1 are not repeated for later
                            // samples.
                            mPager.setCurrentItem(currentPosition = 2);

                            ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_1_7));

                            //can now blank
                            alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                            alert2.show();

                        } else {
                            noMoreSamples();
                        }

                    } else {
                        //go to the next step
                        mPager.setCurrentItem(++currentPosition);
                    }

                    // The status shows the label of the sample now in progress; it is skipped when
                    // the index is past the names list or the label is empty.
                    if (currentCalibrationSampleNames.size() > analyzedSamples) {

                        String sampleLabel = currentCalibrationSampleNames.get(analyzedSamples);

                        if (!"".equals(sampleLabel)) {
                            ((ExecutorActivity) getActivity()).setLeftSectionStatus(sampleLabel);

                        }
                    }

                    // The state is saved again after the move, so the stored position matches the
                    // page shown.
                    saveState();
                }
        } else //PARALLEL EXECUTION
        {

            FileLogger.debug("NumericalAnalysisRootFragment", "In goToNextPage parallel execution and currentPosition = " + currentPosition);

            // if first step was still in progress
            if (currentPosition == 0) {
                mPager.setCurrentItem(++currentPosition);
            } else
                //if number of samples wasn't set yet
                if (samplesNumber == 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.samples_number_not_yet_defined), Toast.LENGTH_SHORT).show();
                } else {
                    topBar.setVisibility(View.VISIBLE);
                    if (currentPosition == 1) { //2nd step
                        samplesNumberSet = true;

                        //can now blank
                        alert2.setMessage(getString(R.string.check_cuvette_holder_is_empty));
                        alert2.show();
                    }
                    if (currentPosition == 3) { //4th step
                        sampleStartingTimestamp = System.currentTimeMillis();
                        FileLogger.debug("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for 1st sample A1 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                        saveState();

                        ((ExecutorActivity) getActivity()).setLeftSectionCount(0);
                    }
                    // Parallel A1 pass: the pager stays on page 4 and each call handles one
                    // sample; it only advances once analyzedSamples reaches samplesNumber.
                    if (currentPosition == 4) { //5th step
                        if (analyzedSamples < samplesNumber) {
                            sampleStartingTimestamp = System.currentTimeMillis();
                            FileLogger.debug("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for A1 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                            saveState();
                        }

                        if (!executorActivity.getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS
                        )

                        ) {
                            if (analyzedSamples < samplesNumber) {
                                int samplesAlreadyAnalyzed = analyzedSamples < 0 ? 0 : analyzedSamples;

                                // The previous sample is stored only when a new one replaces it,
                                // and the last one is stored in the else branch, so each sample is
                                // added once.
                                if (currentCalibrationSample != null) {
                                    calibrationSamples.add(currentCalibrationSample);
                                }

                                //build sample structures
                                currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(samplesAlreadyAnalyzed), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());
                                currentSampleBatch = "";
                                currentCalibrationSampleTags.clear();

                            } else {
                                ((ExecutorActivity) getActivity()).setLeftSectionColor(android.graphics.Color.WHITE);

                                if (currentCalibrationSample != null) {
                                    calibrationSamples.add(currentCalibrationSample);
                                }

                                mPager.setCurrentItem(++currentPosition);

                            }
                        } else {
                            if (currentCalibrationSample != null) {
                                currentCalibrationSample.computeAMean();

                                currentCalibrationSample.computeA2MinusA1Mean370();

                            }

                            if (analyzedSamples < samplesNumber) {
                                currentCalibrationSample = calibrationSamples.get(analyzedSamples);

                                //reset some sample-related variables
                                currentSampleBatch = "";
                                currentCalibrationSampleTags.clear();

                            } else {
                                ((ExecutorActivity) getActivity()).setLeftSectionColor(android.graphics.Color.WHITE);

                                //update numerical analysis step 8
                                if (numericalAnalysisStep8Fragment != null) {
                                    numericalAnalysisStep8Fragment.updateView();
                                }

                                mPager.setCurrentItem(++currentPosition);

                            }
                        }
                    } else {
                        // if last but 2 step (parallel) was still in progress
                        if (currentPosition == NUM_PAGES - 3) {
                            sampleStartingTimestamp = System.currentTimeMillis();
                            FileLogger.debug("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for 1st sample A2 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                            saveState();

                            // setting control variable and moving to next fragment
                            analyzedSamples = 0;
                            computingA2Values = true;

                            //get first sample for A2 calculus
                            currentCalibrationSample = calibrationSamples.get(0);

                            // In this branch serialExecution is false and computingA2Values has
                            // just been set to true, so only the IBU test decides whether the
                            // batch and tags are restored.
                            if (!executorActivity.getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS
                            )

                                    && !serialExecution
                                    && computingA2Values
                            ) {
                                //search sample result in activity, to get save data
                                StepResult result = executorActivity.findFragmentResult(currentCalibrationSample.getSampleId(), getBlockId());
                                final String batch = result.getBatch();
                                currentSampleBatch = batch;

                                final ArrayList<SampleTag> tags = result.getTags();
                                currentCalibrationSampleTags = tags;
                            }

                            mPager.setCurrentItem(++currentPosition);
                        } else {
                            // if last but 1 step (parallel) was still in progress
                            if (currentPosition == NUM_PAGES - 2) {
                                sampleStartingTimestamp = System.currentTimeMillis();
                                FileLogger.debug("NumericalAnalysisRootFragment", "Parallel analysis: setting sampleStartingTimestamp for A2 = " + sampleStartingTimestamp + " (parallel and currentPosition = " + currentPosition + ")");
                                saveState();

                                if (analyzedSamples < samplesNumber) {
                                    // saving result of currently analyzed sample
                                    if (currentCalibrationSample != null) {

                                        if (!AppConstants.PH_ANALYSIS.equals(executorActivity.getCurrentAnalysis()
                                        )) {
                                            currentCalibrationSample.computeAMean();

                                            currentCalibrationSample.computeA2MinusA1Mean370();

                                        } else {
                                            currentCalibrationSample.computePhRatio(phConstant);

                                        }

                                    }

                                    // The index comes from analyzedSamples, which is advanced
                                    // outside this method; it must stay below
                                    // calibrationSamples.size().
                                    currentCalibrationSample = calibrationSamples.get(analyzedSamples);

                                    if (!executorActivity.getCurrentAnalysis().equals(AppConstants.IBU_ANALYSIS
                                    )

                                            && !serialExecution &&
                                            computingA2Values) {//search sample result in activity, to get save data
                                        StepResult result = executorActivity.findFragmentResult(currentCalibrationSample.getSampleId(), getBlockId());
                                        final String batch = result.getBatch();
                                        currentSampleBatch = batch;
                                        final ArrayList<SampleTag> tags = result.getTags();
                                        currentCalibrationSampleTags = tags;
                                    }

                                } else {
                                    // saving result of currently analyzed sample
                                    if (currentCalibrationSample != null) {

                                        if (!AppConstants.PH_ANALYSIS.equals(executorActivity.getCurrentAnalysis()
                                        )) {
                                            currentCalibrationSample.computeAMean();

                                            currentCalibrationSample.computeA2MinusA1Mean370();

                                        } else {
                                            currentCalibrationSample.computePhRatio(phConstant);

                                        }

                                    }

                                    //update numerical analysis step 8
                                    if (numericalAnalysisStep8Fragment != null) {
                                        numericalAnalysisStep8Fragment.updateView();
                                    }


                                    mPager.setCurrentItem(++currentPosition);

                                }
                            }
                            //else go to the next step (normal page-by-page behavior)
                            else {
                                mPager.setCurrentItem(++currentPosition);
                            }
                        }
                    }

                    // The state is saved after every parallel move, including the ones that stay
                    // on the same page.
                    saveState();

                }
        }

    }

    public void hideViewPager() {
        mPager.setVisibility(View.GONE);
    }

    /**
     * There is no upper bound here; only the serial last-page step caps the count.
     */
    public void incrementAnalyzedSamplesNumber() {
        ++analyzedSamples;
    }

    /**
     * The dialog cannot be dismissed; its only button asks for the wavelength again.
     */
    public void noLambdaProvided() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()
        );
        builder.setTitle(R.string.no_lambda_specified_for_the_composed_experiment)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        askForLambda();
                    }
                });

        builder.create().show();
    }


    @Override
    public ExperimentBlockFragment initData(AnalysisOutputData analysisOutputData) {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public boolean isRecoveringAnalysis() {
        return recoverFromPastAnalysis;
    }

    public boolean isSerial() {
        // This throws NullPointerException while the execution mode is still null.
        return serialExecution;
    }

    /**
     * This reports true while the blank prompt, the progress dialog or the third alert is showing,
     * not only during a temperature update. All three must already exist.
     */
    public boolean isUpdatingRefDueToTemperature() {
        return alert2.isShowing() || progressDialog.isShowing()
                || alert3.isShowing() || updatingRefDueToTemperature;
    }

    /**
     * Each iteration takes the next name by index, so the names list needs samplesNumber entries
     * from the current count. analyzedSamples ends up raised by samplesNumber.
     */
    public void ibuParallelCreateAllCalibrationSamples() {
        for (int i = 0; i < samplesNumber; ++i) {
            int samplesAlreadyAnalyzed = analyzedSamples < 0 ? 0 : analyzedSamples;
            currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(samplesAlreadyAnalyzed), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());
            currentSampleBatch = "";
            currentCalibrationSampleTags.clear();
            calibrationSamples.add(currentCalibrationSample);
            incrementAnalyzedSamplesNumber();
        }
        saveState();
    }

}
