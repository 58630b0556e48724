package com.calrerio.braneno.fragments.composer_blocks.photometer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;

import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import analysis.SampleTag;
import app.analysis.StepResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {
    private static final String TAG = "NumericalAnalysisRootFragment";

    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<>();



    /**
     * Both stay null until the first kinetics reading fills them from the executor's step results.
     */
    private ArrayList<Float> darkIntensities = null;
    private ArrayList<Float> refIntensities = null;
    /**
     * Stays -1 until the first kinetics reading computes it.
     */
    float darkAverageValue = -1;

    private String readValues = "";
    private String currentSampleRefValues = "";

    private String spectrumType;

    // true while the local broadcast receivers of this root fragment are registered
    private boolean broadcastReceiverIsRegistered = false;
    private String temperatureT2WhenRefWasTaken;

    int indexForCurrentFile;

    private String classId;

    private BroadcastReceiver mMessageSentToBroker;
    private BroadcastReceiver editSampleId;
    private BroadcastReceiver editSampleName;
    private BroadcastReceiver editDilutionFactor;
    private BroadcastReceiver userPressedEditDatasetButton;

    private ExecutorActivity executorActivity;

    private float lambda;


    @Override
    public void onResume() {
        super.onResume();
        // The flag keeps the receivers from being registered twice across repeated resumes. onStop
        // clears it.
        if (!broadcastReceiverIsRegistered) {

            FileLogger.debug(TAG, "TESTING NOTIF. mMessageSentToBroker: REGISTERING IN onResume()");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageSentToBroker,
                    new IntentFilter("MESSAGE_DELIVERED"));

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userPressedEditDatasetButton,
                    new IntentFilter(AppConstants.EDIT_DATASET_ACTION));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editDilutionFactor,
                    new IntentFilter(AppConstants.EDIT_DILUTION_FACTOR_ACTION));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editSampleId,
                    new IntentFilter(AppConstants.EDIT_SAMPLE_ID_ACTION));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(editSampleName,
                    new IntentFilter(AppConstants.EDIT_SAMPLE_NAME_ACTION));

            broadcastReceiverIsRegistered = true;

            // Sent only after the receivers are registered, so a MESSAGE_DELIVERED reply can be
            // received. classId identifies this fragment as the requester.
            FileLogger.debug(TAG, "TESTING NOTIF. sending NOTIFY_LAST_ANSWER_TO_COMMAND intent");
            Intent i = new Intent("NOTIFY_LAST_ANSWER_TO_COMMAND");
            i.putExtra("LAST_ANSWER_TO_COMMAND_RECEIVED_REQUESTOR", classId);
            LocalBroadcastManager.getInstance(executorActivity).sendBroadcast(i);

        }
    }

    @Override
    public void onStop() {

        FileLogger.debug(TAG, "TESTING: In onStop");
        // Unregisters only what onResume registered, and does so before super.onStop.
        if (broadcastReceiverIsRegistered) {
            FileLogger.debug(TAG, "TESTING NOTIF. mMessageSentToBroker: UNREGISTERING IN onStop()");
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userPressedEditDatasetButton);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editDilutionFactor);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editSampleId);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(editSampleName);

            broadcastReceiverIsRegistered = false;
        }
        super.onStop();
    }

    private boolean a2RefAcquiringNow = false;

    /**
     * Handles the values read by the smart device and moves on, re-acquiring the REF first when needed.
     * @param values the read values
     */
    public void receivedReadValues(String values) {

        FileLogger.debug(TAG, "TEST_SKIP_WARMUP : in receivedReadValues (Received new values from the Smart device)");
        this.readValues = values;

        // REF re-acquisition is considered only with temperature compensation. Without it, every
        // reading advances straight to the next step and page.
        if (AppConstants.temperatureCompensationEnabled) {


            // In a serial analysis, differing A1 and A2 counts mean that A2 values were just received

            int valuesReceivedForCurrentStep = 1;

            // Unequal A1 and A2 counts mark this reading as A2, but only in a serial analysis.
            // Outside a serial analysis every reading is handled as A1. currentCalibrationSample
            // must be set before values arrive.
            if(currentCalibrationSample.getA1Values().size() !=
                    currentCalibrationSample.getA2Values().size()  && isSerial()) {
                valuesReceivedForCurrentStep = 2; /* just received A2 */
            }

            if(valuesReceivedForCurrentStep == 2) {



                FileLogger.debug(TAG, "TEST_SKIP_WARMUP: Received A2 values. Checking if the REF" +
                        " has to be re-acquired" +
                        " (currentSampleRefValues = " + currentSampleRefValues + ")");
                // Re-acquire REF when T2 differs too much from the T2 at which the ref was taken



                Float currentT2;
                Float previousT2;
                boolean reAcquireRef = false;
                // Both temperatures must be present and not the "not available" text before
                // parsing, otherwise parseFloat would throw.
                if (!"".equals(temperatureT2WhenRefWasTaken) &&
                        !getString(R.string.temperature_not_available).equals(temperatureT2WhenRefWasTaken) &&
                        !"".equals(AppConstants.currentTemperatureT2) &&
                        !getString(R.string.temperature_not_available).equals(AppConstants.currentTemperatureT2)) {
                    /* If both values exist, we will compare them and determine based on this if
                    ref should be acquired again */

                    previousT2 = Float.parseFloat(temperatureT2WhenRefWasTaken);
                    currentT2 = Float.parseFloat(AppConstants.currentTemperatureT2);

                    // Example: REF taken at 22.0, now 23.5, diff 1.5. With a threshold of 1.0 the
                    // REF is acquired again.
                    float diff = Math.abs(previousT2-currentT2);
                    float diffThreshold = AppConstants.temperatureThreshold;

                    // A difference exactly equal to the threshold does not trigger a new REF. A
                    // NaN difference compares greater and does trigger one.
                    if (Float.compare(diff, diffThreshold) > 0) {

                        // if the difference between current to T2 and the T2 at which the previous
                        // ref was taken is above the threshold, must acquire ref again
                        FileLogger.debug(TAG, "TEST_SKIP_WARMUP: Current temperature T2: " + AppConstants.currentTemperatureT2
                                + " ; the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken + ") is "
                                + diff + " and is bigger than the threshold " + diffThreshold + " so the ref has to be updated");

                        reAcquireRef = true;

                    } else {
                        FileLogger.debug(TAG, "TEST_SKIP_WARMUP: Temperature T2 did not change much, no need to re-acquire : " +
                                "the diff from the one when ref was taken (" + temperatureT2WhenRefWasTaken + ") is "
                                + diff + " and is not bigger than the threshold " + diffThreshold);
                    }

                } else {
                    /* Without both temperatures, the REF is re-acquired only when there are no ref values for the current sample */

                    reAcquireRef = "".equals(currentSampleRefValues);



                    if(reAcquireRef) {
                        FileLogger.debug(TAG, "TEST_SKIP_WARMUP: currentSampleRefValues is empty string, re-acquiring REF");


                    } else {

                        FileLogger.debug(TAG, "TEST_SKIP_WARMUP : No need to re-aquire REF for A1," +
                                " using the one of A1 beacuse temp T2 did not change much");
                    }



                }


                // reaquire ref
                if(reAcquireRef) {

                    // Set before reAcquireRef is called, so the flag is already true when the REF
                    // request goes out.
                    a2RefAcquiringNow = true;

                    FileLogger.debug(TAG, "Asking for REF step 7 (ref for A2 reading)");
                    FileLogger.debug(TAG, "TEST_SKIP_WARMUP: Calling reAcquireRef (2)");
                    reAcquireRef();
                    FileLogger.debug(TAG, "TEST_SKIP_WARMUP : Calling_goToNextStep 4 : received read values : Received A2");

                } else {
                    // Samples are counted here only outside a serial analysis.
                    if (!isSerial()) incrementAnalyzedSamplesNumber();
                    goToNextStep(false);
                    goToNextPage();
                }

            } else {
                FileLogger.debug(TAG, "TEST_SKIP_WARMUP : Calling_goToNextStep 4 : received read values : Received A1, calling gotoNextPage");
                if (!isSerial()) incrementAnalyzedSamplesNumber();
                goToNextStep(false);
                goToNextPage();
            }



        } else {
            if (!isSerial()) incrementAnalyzedSamplesNumber();
            goToNextStep(false);
            goToNextPage();
        }

    }

    /**
     * Computes absorbance for one kinetics reading, appends it to the sample's results file and
     * writes the full series to a new numbered file. Empty values do nothing.
     */
    public void receivedReadValuesForKinetics(String values, long timestamp) {
        String oldValues = values;
        try {

            if (!"".equals(values)) {

                String newValues;
                // Exactly one comma is read as a decimal comma, so "120,1234" becomes "120.1234".
                // Any other count is kept unchanged as a comma separated list.
                if (values.split(",").length == 2) {
                    //convert 120,1234 to 120.1234

                    newValues = values.split(",")[0] + "." + values.split(",")[1];


                } else {

                    newValues = oldValues;
                }

                String sampleName = currentCalibrationSample.getSampleId();

                StepResult stepResult = new StepResult(spectrumType, newValues,
                        sampleName, getBlockId(), "READ_SAMPLE_BLOCK", currentSampleBatch, "", -1, currentCalibrationSample.getLabel(),
                        currentCalibrationSample.getNotes(), -1, System.currentTimeMillis(), "", AppConstants.defaultTag, "", AppConstants.currentTemperatureT2,
                        -1, -1);

                for (SampleTag t : currentCalibrationSampleTags) {
                    stepResult.addTag(t);
                }

                FileLogger.debug(TAG, "Creating ExperimentAnalysisData for sample named " + sampleName + " of block having id " + getBlockId());

                File dataFolder = new File(AppConstants.storageRoot + AppConstants.dataFolder);
                File kineticsFolder = new File(AppConstants.storageRoot + AppConstants.dataFolder + AppConstants.kineticsFolderName + "/");



                SharedPreferences preferences = this.getActivity().getSharedPreferences(
                        this.getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                // The defaults 250, 1, 25 and true apply only when the preference has never been
                // stored.
                float exposition = preferences.getFloat(this.getActivity().getResources().getString(R.string.exposition_shared_pref),
                        250.0f);
                int filter = preferences.getInt(this.getActivity().getResources().getString(R.string.filter_shared_pref), 1);
                int average = preferences.getInt(this.getActivity().getResources().getString(R.string.average_shared_pref), 25);
                boolean gain = preferences.getBoolean(this.getActivity().getResources().getString(R.string.gain_shared_pref), true);

                // LED values default to 0 when unset.
                String led1 = "" + preferences.getInt("led1", 0);
                String led2 = "" + preferences.getInt("led2", 0);
                String led3 = "" + preferences.getInt("led3", 0);
                String led4 = "" + preferences.getInt("led4", 0);
                String led5 = "" + preferences.getInt("led5", 0);
                String led6 = "" + preferences.getInt("led6", 0);
                String led7 = "" + preferences.getInt("led7", 0);
                String led8 = "" + preferences.getInt("led8", 0);
                String led9 = "" + preferences.getInt("led9", 0);
                String led10 = "" + preferences.getInt("led10", 0);
                String led11 = "" + preferences.getInt("led11", 0);
                String led12 = "" + preferences.getInt("led12", 0);

                String experimentInfo = "experiment name: " + executorActivity.getFragmentId() + "\n" +
                        "exposition: " + exposition + "\n" +
                        "filter: " + (filter) + "\n" +
                        "average: " + (average) + "\n" +
                        "gain: " + gain + "\n" +
                        "led1: " + led1 + "\n" +
                        "led2: " + led2 + "\n" +
                        "led3: " + led3 + "\n" +
                        "led4: " + led4 + "\n" +
                        "led5: " + led5 + "\n" +
                        "led6: " + led6 + "\n" +
                        "led7: " + led7 + "\n" +
                        "led8: " + led8 + "\n" +
                        "led9: " + led9 + "\n" +
                        "led10: " + led10 + "\n" +
                        "led11: " + led11 + "\n" +
                        "led12: " + led12 + "\n" +
                        "Name: " + sampleName + " (seconds passed since the timer started: " + timestamp + ")" + "\n";



                String fileName;
                String resultsFileName;
                // The folders are created only when saving to file is enabled, and the writing
                // below uses the same condition.
                if (AppConstants.saveToFile && !dataFolder.exists()) {
                    dataFolder.mkdirs();
                }

                if (AppConstants.saveToFile && !kineticsFolder.exists()) {
                    kineticsFolder.mkdirs();
                }

                indexForCurrentFile++;

                // intensities of the sample just read
                ArrayList<Float> readSampleValues = new ArrayList<>();
                for (String value : stepResult.getReadValues().split(",")) {
                    readSampleValues.add(Float.parseFloat(value));
                }


                /* The dark and ref intensities are taken once from the executor's step results */
                if (darkIntensities == null && refIntensities == null) {


                    darkIntensities = new ArrayList<>();
                    refIntensities = new ArrayList<>();
                    ArrayList<Float> currentRefIntensities = new ArrayList<>();
                    for (StepResult result : ((ExecutorActivity)getActivity()).getStepResults()) {

                        // Every dark result is appended to the same list, so the average below
                        // covers all dark readings together.
                        if (result.getX().equals(NetworkCommUtils.spectrumTypeDark)) {

                            String[] darkValuesStringArray = result.getReadValues().split(",");
                            for (String value : darkValuesStringArray) {
                                darkIntensities.add(Float.parseFloat(value));
                            }
                        } else if (result.getX().equals(NetworkCommUtils.spectrumTypeRef)) {


                            String[] refValuesStringArray = result.getReadValues().split(",");
                            for (String value : refValuesStringArray) {
                                refIntensities.add(Float.parseFloat(value));
                            }
                        }
                    }

                    // calculate average darkFloatValue
                    float darkValuesSum = 0;
                    for (int index=0; index<darkIntensities.size(); index++) {
                        darkValuesSum += darkIntensities.get(index);

                    }
                    // Example: dark 10, 12, 14 gives 36 / 3 = 12. With no dark result this is 0 /
                    // 0, which gives NaN.
                    darkAverageValue = darkValuesSum / darkIntensities.size();
                }


                //make the file name of sample named samplename

                String algo;

                // Uses the same A1/A2 rule as receivedReadValues, but without the serial check.
                // Spaces in the sample name become underscores, for example "My sample" becomes
                // "My_sample".
                if (currentCalibrationSample.getA1Values().size() == currentCalibrationSample.getA2Values().size()) {
                    algo = "A1";
                    fileName = AppConstants.filePrefix + "_kinetics_" + algo + "_" + sampleName.replace(" ", "_");
                    resultsFileName = "results_kinetics_" + algo + "_" + sampleName.replace(" ", "_");
                } else {
                    algo = "A2";
                    fileName = AppConstants.filePrefix + "_kinetics_" + algo + "_" + sampleName.replace(" ", "_");
                    resultsFileName = "results_kinetics_" + algo + "_" + sampleName.replace(" ", "_");
                }



                // The first candidate name uses the "_1" suffix.
                File touchFile = new File(kineticsFolder, fileName + "_1" + ".txt");



                // index of the nearest wavelength
                int nearestMonitoredLambdaIndex = AppConstants.findLambdaIndex(lambda);

                String resultHeader =  "experiment name: " + executorActivity.getFragmentId() + "\n" +
                        "exposition: " + exposition + "\n" +
                        "filter: " + (filter) + "\n" +
                        "average: " + (average) + "\n" +
                        "gain: " + gain + "\n" +
                        "led1: " + led1 + "\n" +
                        "led2: " + led2 + "\n" +
                        "led3: " + led3 + "\n" +
                        "led4: " + led4 + "\n" +
                        "led5: " + led5 + "\n" +
                        "led6: " + led6 + "\n" +
                        "led7: " + led7 + "\n" +
                        "led8: " + led8 + "\n" +
                        "led9: " + led9 + "\n" +
                        "led10: " + led10 + "\n" +
                        "led11: " + led11 + "\n" +
                        "led12: " + led12 + "\n" +
                        "sample name: " + sampleName  + "\n" +
                        "lambda: " + AppConstants.getWavelengths().get(nearestMonitoredLambdaIndex) +  "\n" +
                        "-------------------------" + "\n" +
                        "SECONDS, ABSORBANCE" + "\n" +
                        "-------------------------" + "\n";



                ArrayList<Float> absorbanceData = new ArrayList<>();

                // intensities of the ref stored in currentSampleRefValues
                ArrayList<Float> readRefValues = new ArrayList<>();


                // get the read values
                String[] refValuesStringArray;

                // The REF comes from currentSampleRefValues, not from refIntensities. An empty
                // string splits to one empty element, parseFloat throws, and the outer catch skips
                // the whole reading.
                refValuesStringArray = currentSampleRefValues.split(",");


                for (String value : refValuesStringArray) {
                    readRefValues.add(Float.parseFloat(value));
                }

                // absorbance = log10((ref - dark) / (sample - dark)), 0 when either difference is not positive
                for (int index = 0; index < darkIntensities.size(); index++) {
                    float refMinusDark;
                    float sampleValue;
                    float darkValue;
                    // Chooses between a per-wavelength dark and the single averaged dark. The
                    // preference is read again for every index.
                    if (preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                            AppConstants.newDarkForEveryAnalysisDefault)) {
                        refMinusDark = readRefValues.get(index) - darkIntensities.get(index);
                        sampleValue = readSampleValues.get(index);
                        darkValue = darkIntensities.get(index);
                    } else {
                        refMinusDark = readRefValues.get(index) - darkAverageValue;
                        sampleValue = readSampleValues.get(index);
                        darkValue = darkAverageValue;
                    }
                    float sampleMinusDark = sampleValue - darkValue;
                    float absorbance;
                    if (refMinusDark > 0 && sampleMinusDark > 0) {
                        absorbance = (float) Math.log10(refMinusDark / sampleMinusDark);
                    } else {
                        absorbance = 0;
                    }
                    absorbanceData.add(absorbance);
                }


                if (AppConstants.saveToFile) {
                    File resultFile = new File(kineticsFolder, resultsFileName + ".txt");

                    boolean resultFileDoesNotExist = false;
                    if (!resultFile.exists()) resultFileDoesNotExist = true;

                    if (resultFileDoesNotExist) {
                        resultFile.createNewFile();
                    }


                    // Opened in append mode so each reading adds one line. The header is written
                    // only when the file was just created.
                    FileOutputStream fOutResult = new FileOutputStream(resultFile, true);

                    OutputStreamWriter myOutWriterResult = new OutputStreamWriter(fOutResult);

                    if (resultFileDoesNotExist) myOutWriterResult.append(resultHeader);

                    // if the first touch file already exists, increase the number until a free name is found
                    if (touchFile.exists()) {
                        int touchFileIndex = 2;
                        boolean touchFileNameIsAvailable = false;
                        while(!touchFileNameIsAvailable) {
                            if (currentCalibrationSample.getA1Values().size() == currentCalibrationSample.getA2Values().size()) {
                                algo = "A1";
                                fileName = AppConstants.filePrefix + "_kinetics_" + algo + "_" + sampleName.replace(" ", "_") + "_" + touchFileIndex;
                            } else {
                                algo = "A2";
                                fileName =  AppConstants.filePrefix + "_kinetics_" + algo + "_" + sampleName.replace(" ", "_") + "_" + touchFileIndex;
                            }
                            touchFile = new File(kineticsFolder, fileName + ".txt");
                            if (!touchFile.exists()) {
                                touchFileNameIsAvailable = true;
                            } else {
                                touchFileIndex++;
                            }
                        }
                    } else {
                        touchFile = new File(kineticsFolder, fileName + "_1" + ".txt");
                    }

                    try {
                        touchFile.createNewFile();

                        FileLogger.debug(TAG, "oooooooooooooooooo KINETICS: " + touchFile.getName() + " ; seconds passed since the timer started: " + timestamp);


                        FileOutputStream fOut = new FileOutputStream(touchFile);

                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                        myOutWriter.append(experimentInfo);

                        ArrayList<Float>[] absorbanceSeries = AppConstants.processAbsorbanceSeries(AppConstants.getSpectraForExecutor(executorActivity), absorbanceData);

                        for (int index = 0; index < absorbanceSeries[1].size(); index++) {
                            myOutWriter.append(absorbanceSeries[1].get(index) + "\n");
                        }





                        // nearestMonitoredLambdaIndex must fall inside absorbanceSeries[1], or get
                        // throws and the reading is lost.
                        float valueAtMonitoredLambda = absorbanceSeries[1].get(nearestMonitoredLambdaIndex);
                        FileLogger.debug(TAG, "oooooooooooooooooooooooooooooo KINETICS: " + "Appending to " + resultFile.getName() + " : " +
                                (timestamp) +
                                "," + valueAtMonitoredLambda +
                                        " (lambda = " + lambda + " ; nearestLambdaIndex = " + nearestMonitoredLambdaIndex + " ; valueAtMonitoredLambda = " + valueAtMonitoredLambda + ")");
                        // One line per reading, as seconds,absorbance at the monitored index, for
                        // example "30,0.4521".
                        myOutWriterResult.append((timestamp) +
                        "," + valueAtMonitoredLambda + "\n");


                        myOutWriterResult.close();
                        fOutResult.close();

                        myOutWriter.close();
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
