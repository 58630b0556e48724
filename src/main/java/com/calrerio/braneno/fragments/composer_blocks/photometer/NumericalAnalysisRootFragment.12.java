package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import data.AnalysisOutputData;
import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import broadcast.LocalBroadcastHelper;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {


    private int samplesNumber = 0;
    private int analyzedSamples = 0;
    private int currentPosition = 0;

    private boolean samplesNumberSet = false;

    // calibration data
    private float lambda;
    private int firstTimerDuration;
    private int secondTimerDuration;
    private String measureUnit;
    private float lowerThreshold;
    private float upperThreshold;
    private String stringResourceTitle;
    private int calibrationGrade = 0;
    private float phConstant;
    private String calibrationEquationParameters = "";
    private int calibrationVersion = 0;

    private String molecule = "";

    private int currentFirstTimerValue = 0;
    private int currentSecondTimerValue = 0;

    private ArrayList<String> materialsLabelsResources = new ArrayList<>();
    private ArrayList<String> materialImagesResources = new ArrayList<>();
    private ArrayList<String> step2ImagesResources = new ArrayList<>();
    private ArrayList<String> step5ImagesResources = new ArrayList<>();
    private ArrayList<String> step5LabelsResources = new ArrayList<>();

    private String step5Title = "";
    private String step2Title = "";

    private boolean recoverFromPastAnalysis = false;

    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    private CalibrationSample currentCalibrationSample = null;
    private ArrayList<String> equations = new ArrayList<>();
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();

    private String ethanolHandlingMethod = "";

    private boolean computingA2Values = false;
    private String currentSampleRefValues = "";

    private Boolean serialExecution = null;
    private boolean isVisibleToUser = false;
    private boolean broadcastReceiverIsRegistered = false;

    private ExecutorActivity executorActivity;
    private PagerAdapter mPagerAdapter;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;

    private long timestampOfLastSave;
    private long sampleStartingTimestamp;

    private String minTemperature1;
    private String maxTemperature1;
    private String minTemperature2;
    private String maxTemperature2;
    private String minBattery;
    private String maxBattery;
    private int interruptedAndResumed;

    private String classId;

    private BroadcastReceiver userPressedEditDatasetButton;
    private BroadcastReceiver mMessageSentToBroker;
    private BroadcastReceiver editSampleId;
    private BroadcastReceiver editDilutionFactor;
    private BroadcastReceiver editSampleName;


    @Override
    public void recoverPartialAnalysis(String stringState) {
        super.recoverPartialAnalysis(stringState);
        FileLogger.debug("NumericalAnalysisRootFragment","------------ Recovering status...");

        JsonObject root = new JsonParser().parse(stringState).getAsJsonObject();
        JsonObject state = root.getAsJsonObject("state");
        JsonObject blockState = state.getAsJsonObject(classId);
        if (blockState!=null) {

            // These keys are required. JsonObject.get returns null for an absent key, so a save
            // lacking any of them ends recovery with an exception part way through.
            samplesNumber = Integer.parseInt((blockState.get("samplesNumber").getAsString()));
            analyzedSamples = Integer.parseInt((blockState.get("analyzedSamples").getAsString()));
            currentPosition = Integer.parseInt((blockState.get("currentPosition").getAsString()));
            samplesNumberSet = blockState.get("samplesNumberSet").getAsString().equals("true");
            lambda = Float.parseFloat((blockState.get("lambda").getAsString()));
            firstTimerDuration = Integer.parseInt((blockState.get("firstTimerDuration").getAsString()));
            secondTimerDuration = Integer.parseInt((blockState.get("secondTimerDuration").getAsString()));
            measureUnit = (blockState.get("measureUnit").getAsString());
            lowerThreshold = Float.parseFloat((blockState.get("lowerThreshold").getAsString()));
            upperThreshold = Float.parseFloat((blockState.get("upperThreshold").getAsString()));
            stringResourceTitle = blockState.get("stringResourceTitle").getAsString();
            calibrationGrade = Integer.parseInt(blockState.get("calibrationGrade").getAsString());
            calibrationEquationParameters = blockState.get("calibrationEquationParameters").getAsString();
            calibrationVersion = Integer.parseInt(blockState.get("calibrationVersion").getAsString());
            step5Title = blockState.get("step5Title").getAsString();
            step2Title = blockState.get("step2Title").getAsString();
            molecule = blockState.get("molecule").getAsString();
            currentSampleRefValues = blockState.get("currentSampleRefValues").getAsString();
            // Optional keys are read only when present. When absent, the field keeps whatever
            // value it already had.
            if (blockState.has("minTemperature1")) {
                minTemperature1 = blockState.get("minTemperature1").getAsString();
            }
            if (blockState.has("maxTemperature1")) {
                maxTemperature1 = blockState.get("maxTemperature1").getAsString();
            }
            if (blockState.has("minTemperature2")) {
                minTemperature2 = blockState.get("minTemperature2").getAsString();
            }
            if (blockState.has("maxTemperature2")) {
                maxTemperature2 = blockState.get("maxTemperature2").getAsString();
            }
            if (blockState.has("minBattery")) {
                minBattery = blockState.get("minBattery").getAsString();
            }
            if (blockState.has("maxBattery")) {
                maxBattery = blockState.get("maxBattery").getAsString();
            }
            if (blockState.has("interruptedAndResumed")) {
                interruptedAndResumed = blockState.get("interruptedAndResumed").getAsInt();
            }
            if (blockState.has("currentSessionId")) {
                // Recovery overwrites the shared session id so that later saves keep storing the
                // same id.
                AppConstants.currentSessionId = blockState.get("currentSessionId").getAsString();
                FileLogger.debug("NumericalAnalysisRootFragment","SESSION_ID: set session id (when analysis recovered in NumericalAnalysisRootFragment) to "+AppConstants.currentSessionId);
            }
            if (blockState.has("ethanolHandlingMethod")) {
                ethanolHandlingMethod = blockState.get("ethanolHandlingMethod").getAsString();
            }


            // a decimal comma is turned into a decimal point
            if (currentSampleRefValues.split(",").length==2) {
                // Only a value with exactly one comma is converted, so "1,5" becomes "1.5".
                // "1,5,2" splits into three parts and is left as is. "1," splits into one part,
                // because split drops trailing empty strings, and is also left as is.
                currentSampleRefValues = currentSampleRefValues.replace(",",".");
            }



            // The full generic type is needed because of erasure. Without it Gson could not know
            // the element class, so list items would not come back as CalibrationSample.
            Type calibrationSamplesType = new TypeToken<ArrayList<CalibrationSample>>(){}.getType();
            Type calibrationSampleType = new TypeToken<CalibrationSample>(){}.getType();
            Type stringsType = new TypeToken<ArrayList<String>>(){}.getType();
            Gson gson = new Gson();
            // saveState stores each list as a JSON string inside the state, so it is read with
            // getAsString and then parsed a second time by Gson.
            calibrationSamples = gson.fromJson(blockState.get("calibrationSamples").getAsString(), calibrationSamplesType);
            currentCalibrationSample = gson.fromJson(blockState.get("currentCalibrationSample").getAsString(), calibrationSampleType);
            equations = gson.fromJson(blockState.get("equations").getAsString(), stringsType);
            currentCalibrationSampleNames= gson.fromJson(blockState.get("currentCalibrationSampleNames").getAsString(), stringsType);



            // The current sample is saved apart from the list, so after parsing it is a separate
            // object from the list entry with the same id. That entry is replaced with it so both
            // names refer to one instance and later edits reach the list as well.
            if (currentCalibrationSample!=null && currentCalibrationSample.getSampleId()!=null) {
                for (int i=0;i<calibrationSamples.size();i++) {
                    if (calibrationSamples.get(i).getSampleId().equals(currentCalibrationSample.getSampleId())) {
                        calibrationSamples.set(i,currentCalibrationSample);
                        break;
                    }
                }
            }


            materialsLabelsResources = gson.fromJson(blockState.get("materialsLabelsResources").getAsString(), stringsType);
            materialImagesResources = gson.fromJson(blockState.get("materialImagesResources").getAsString(), stringsType);
            step2ImagesResources = gson.fromJson(blockState.get("step2ImagesResources").getAsString(), stringsType);
            step5ImagesResources = gson.fromJson(blockState.get("step5ImagesResources").getAsString(), stringsType);
            step5LabelsResources = gson.fromJson(blockState.get("step5LabelsResources").getAsString(), stringsType);

            computingA2Values = blockState.get("computingA2Values").getAsBoolean();


            // serialExecution is tri-state, with null meaning no choice made yet. saveState writes
            // null as JSON null, so null survives a save and reload.
            if (blockState.get("serialExecution").isJsonNull()) {
                serialExecution = null;
            } else {
                serialExecution = blockState.get("serialExecution").getAsBoolean();
            }


            // A JSON null is restored as -1.
            if (blockState.get("sampleStartingTimestamp").isJsonNull()) {
                sampleStartingTimestamp = -1;
            } else {
                sampleStartingTimestamp = blockState.get("sampleStartingTimestamp").getAsLong();
            }


            // Refreshes the pages so they show the restored fields. It is skipped when the adapter
            // does not exist yet.
            if (mPagerAdapter!=null) {
                mPagerAdapter.notifyDataSetChanged();
            }



            currentFirstTimerValue = Integer.parseInt((blockState.get("currentFirstTimerValue").getAsString()));
            currentSecondTimerValue = Integer.parseInt((blockState.get("currentSecondTimerValue").getAsString()));

            // This is the wall-clock time in milliseconds at which saveState wrote the state.
            timestampOfLastSave = Long.parseLong(blockState.get("timestamp").getAsString());


            // This flag stays set until resetRecoverFromPastAnalysis is called.
            recoverFromPastAnalysis = true;


            // Every recovered run is marked as interrupted and resumed, whatever value was read
            // above.
            interruptedAndResumed = 1;


        } else {
            FileLogger.debug("NumericalAnalysisRootFragment","------------------ Status info not found for "+classId);
        }
    }


    private Dialog datasetDialog;


    public void removeSampleFromResultsStep(int position) {

        // position indexes currentCalibrationSampleNames and must be within its bounds.
        String sampleId = currentCalibrationSampleNames.get(position);
        deleteDatasetItem(sampleId);
    }


    /**
     * Nothing changes until the user confirms. Cancelling leaves every name as it was.
     */
    public void renameDatasetItem(String oldSampleId, String newSampleId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(
                        getString(R.string.confirm_rename_dataset_sample,oldSampleId,newSampleId))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // oldSampleId must be in currentCalibrationSampleNames. indexOf returns -1
                        // for an absent name, and set(-1, ...) throws.
                        int index = currentCalibrationSampleNames.indexOf(oldSampleId);


                        currentCalibrationSampleNames.set(index,newSampleId);


                        // Every sample carrying the old id is renamed, not only the first.
                        for (CalibrationSample cs:calibrationSamples) {
                            if (cs.getSampleId().equals(oldSampleId)) {
                                cs.setSampleId(newSampleId);
                            }
                        }

                        if (currentCalibrationSample!=null && currentCalibrationSample.getSampleId().equals(oldSampleId)) {

                            currentCalibrationSample.setSampleId(newSampleId);

                            // also update name in left layout panel
                            ((ExecutorActivity) getActivity()).setLeftSectionStatus(newSampleId);

                            // knownSampleNames holds each name at most once.
                            if (!AppConstants.knownSampleNames.contains(newSampleId)) {
                                AppConstants.knownSampleNames.add(newSampleId);
                            }
                        }


                        ((ExecutorActivity) getActivity()).setFragmentTexts(oldSampleId,newSampleId);

                        // A failure while refreshing the results view is caught so the rename is
                        // still saved and the dialog still closed.
                        try {
                            if (numericalAnalysisStep8Fragment != null) {
                                numericalAnalysisStep8Fragment.updateView();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The state is saved before the dialog closes and the page changes, so the
                        // new name is already persisted when the view moves on.
                        saveState();

                        if (datasetDialog!=null && datasetDialog.isShowing()) {
                            try {
                                datasetDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        executorActivity.setFragmentIndex(7);


                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        // Create the AlertDialog object and show it
        builder.create().show();
    }


    /**
     * Clears the flag that recovery sets, so that later steps stop treating the run as resumed.
     */
    public void resetRecoverFromPastAnalysis() {
        recoverFromPastAnalysis = false;
    }


    /**
     * A pH analysis computes the ratio from phConstant, and other analyses compute the means
     * instead. The sample is appended without any duplicate check, and the state is not saved
     * here, unlike saveEquation.
     */
    public void saveCalibrationSample(CalibrationSample calibrationSample) {

        if (!AppConstants.PH_ANALYSIS.equals(executorActivity.getCurrentAnalysis())) {

            calibrationSample.computeAMean();
            calibrationSample.computeA2MinusA1Mean370();

        } else {

            calibrationSample.computePhRatio(phConstant);

        }

        calibrationSamples.add(calibrationSample);
    }


    public void saveEquation(String equation) {
        equations.add(equation);

        saveState();
    }


    /**
     * Rebuilds the whole block state from the fields and stores it under classId, replacing the
     * previous entry. Any exception is logged and swallowed, so a save that fails before state.add
     * leaves the previously stored state in place.
     */
    public void saveState() {
        try {

            long timestamp = new Date().getTime();


            // Boolean.TRUE.equals treats a null serialExecution as false. The hint is 1-based:
            // with 2 of 5 samples analyzed it shows "3/5". currentCalibrationSample must be set
            // whenever this branch runs.
            if (Boolean.TRUE.equals(serialExecution) && samplesNumberSet && analyzedSamples < samplesNumber) {
                ((ExecutorActivity) getActivity()).setLeftSectionHint((analyzedSamples + 1) + "/" + samplesNumber);

                executorActivity.setLeftSectionAlert(currentCalibrationSample.getLabel());
                executorActivity.setLeftSectionCaption(currentCalibrationSample.getNotes());
            }


            JsonObject root = ((ExecutorActivity) getActivity()).getFragmentJson();
            JsonObject state = root.get("state").getAsJsonObject();
            JsonObject blockState = new JsonObject();


            Gson gson = new Gson();
            // Lists are stored as JSON strings rather than arrays, which is the form
            // recoverPartialAnalysis parses back.
            String calibrationSamplesJson = gson.toJson(calibrationSamples);
            String currentCalibrationSampleJson = gson.toJson(currentCalibrationSample);
            String equationsJson = gson.toJson(equations);
            String currentCalibrationSampleNamesJson = gson.toJson(currentCalibrationSampleNames);

            String materialsLabelsResourcesJson = gson.toJson(materialsLabelsResources);
            String materialImagesResourcesJson = gson.toJson(materialImagesResources);
            String step2ImagesResourcesJson = gson.toJson(step2ImagesResources);
            String step5ImagesResourcesJson = gson.toJson(step5ImagesResources);
            String step5LabelsResourcesJson = gson.toJson(step5LabelsResources);

            blockState.addProperty("timestamp", timestamp);
            blockState.addProperty("samplesNumber", samplesNumber);
            blockState.addProperty("analyzedSamples", analyzedSamples);
            blockState.addProperty("currentPosition", currentPosition);
            // Stored as the strings "true" or "false". Recovery compares against "true", so any
            // other text reads back as false.
            blockState.addProperty("samplesNumberSet", (samplesNumberSet?"true":"false"));
            blockState.addProperty("calibrationSamples", calibrationSamplesJson);
            blockState.addProperty("currentCalibrationSample", currentCalibrationSampleJson);
            blockState.addProperty("equations", equationsJson);
            blockState.addProperty("currentCalibrationSampleNames", currentCalibrationSampleNamesJson);
            blockState.addProperty("lambda", lambda);
            blockState.addProperty("firstTimerDuration", firstTimerDuration);
            blockState.addProperty("secondTimerDuration", secondTimerDuration);
            blockState.addProperty("measureUnit", measureUnit);
            blockState.addProperty("lowerThreshold", lowerThreshold);
            blockState.addProperty("upperThreshold", upperThreshold);
            blockState.addProperty("stringResourceTitle", stringResourceTitle);
            blockState.addProperty("calibrationGrade", calibrationGrade);
            blockState.addProperty("calibrationEquationParameters", calibrationEquationParameters);
            blockState.addProperty("materialsLabelsResources", materialsLabelsResourcesJson);
            blockState.addProperty("materialImagesResources", materialImagesResourcesJson);
            blockState.addProperty("step2ImagesResources", step2ImagesResourcesJson);
            blockState.addProperty("step5Title", step5Title);
            blockState.addProperty("step2Title", step2Title);
            blockState.addProperty("step5LabelsResources", step5LabelsResourcesJson);
            blockState.addProperty("step5ImagesResources", step5ImagesResourcesJson);
            // A null Boolean is written as JSON null, which recovery checks for.
            blockState.addProperty("serialExecution", serialExecution);
            blockState.addProperty("computingA2Values", computingA2Values);
            blockState.addProperty("molecule", molecule);
            blockState.addProperty("currentSampleRefValues", currentSampleRefValues);
            blockState.addProperty("currentFirstTimerValue", currentFirstTimerValue);
            blockState.addProperty("currentSecondTimerValue", currentSecondTimerValue);

            blockState.addProperty("calibrationVersion", calibrationVersion);

            blockState.addProperty("sampleStartingTimestamp", sampleStartingTimestamp);

            blockState.addProperty("minTemperature1", minTemperature1);
            blockState.addProperty("maxTemperature1", maxTemperature1);
            blockState.addProperty("minTemperature2", minTemperature2);
            blockState.addProperty("maxTemperature2", maxTemperature2);
            blockState.addProperty("minBattery", minBattery);
            blockState.addProperty("maxBattery", maxBattery);

            blockState.addProperty("interruptedAndResumed", interruptedAndResumed);

            // The global session id is saved with the block so that recovery can restore it.
            blockState.addProperty("currentSessionId", AppConstants.currentSessionId);

            blockState.addProperty("ethanolHandlingMethod", ethanolHandlingMethod);


            state.add(classId, blockState);
            ((ExecutorActivity) getActivity()).setFragmentJson(root);



        } catch (Exception e) {
            FileLogger.error("NumericalAnalysisRootFragment","ERROR: Could not save state: "+e.getMessage());
        }

    }


    private Fragment fragment;


    private String id;
    private String params;
    private String graphicalParams;
    private String bgImageParams;


    @Override
    public void setData(AnalysisOutputData data) {

    }


    @Override
    public void setBlockId(String id) {
        this.id = id;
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


    public void setCurrentFirstTimerValue(int val) {
        currentFirstTimerValue = val;
    }


    public void setCurrentSecondTimerValue(int val) {
        currentSecondTimerValue = val;
    }


    public void setSampleNumber(int number) {



        // Takes effect only while this page is visible and the count is not yet fixed. Otherwise
        // the call is ignored.
        if (isVisibleToUser && !samplesNumberSet) {

            samplesNumber = number;

            // This runs before the names list is cleared and refilled by addSample.
            writeXOnUnusedSlots();


            currentCalibrationSampleNames. clear();

            FileLogger.debug("NumericalAnalysisRootFragment","Setting samples number to "+number);

            addSample(samplesNumber,0);

            saveState();
        }

    }


    /**
     * Receivers are registered while the page is visible and unregistered when it is hidden. The
     * flag keeps each receiver from being registered or unregistered twice.
     */
    @Override
    public void setUserVisibleHint(boolean usrVisHint) {
        super.setUserVisibleHint(usrVisHint);

        isVisibleToUser = usrVisHint;

        FragmentActivity activity = getActivity();


        if (usrVisHint) {

            if (!broadcastReceiverIsRegistered) {

                LocalBroadcastHelper.getInstance(getActivity()).registerReceiver(mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));


                LocalBroadcastHelper.getInstance(getActivity()).registerReceiver(userPressedEditDatasetButton, new IntentFilter(AppConstants.EDIT_DATASET_ACTION));

                LocalBroadcastHelper.getInstance(getActivity()).registerReceiver(editDilutionFactor, new IntentFilter(AppConstants.EDIT_DILUTION_FACTOR_ACTION));

                LocalBroadcastHelper.getInstance(getActivity()).registerReceiver(editSampleId, new IntentFilter(AppConstants.EDIT_SAMPLE_ID_ACTION));

                LocalBroadcastHelper.getInstance(getActivity()).registerReceiver(editSampleName, new IntentFilter(AppConstants.EDIT_SAMPLE_NAME_ACTION));


                broadcastReceiverIsRegistered = true;
            }

            // The storage permissions are checked each time the page becomes visible while storage
            // access is enabled. The dialog offers only OK, which requests both permissions.
            if (activity != null && !AppConstants.hasStorageAccessDisabled()) {
                boolean readPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean writePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                if(!readPermission || !writePermission) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.storage_permission)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // The request goes through the fragment field, which must be
                                    // set by the time OK is pressed.
                                    fragment.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                                }
                            });

                    // Create the AlertDialog object and show it
                    builder.create().show();



                }
            }




        } else {

            if (broadcastReceiverIsRegistered) {
                FileLogger.debug("NumericalAnalysisRootFragment","TESTING NOTIF. mMessageSentToBroker: UNREGISTERING IN setUserVisibleHint()");


                LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(mMessageSentToBroker);
                LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(userPressedEditDatasetButton);
                LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(editDilutionFactor);
                LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(editSampleId);
                LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(editSampleName);

                broadcastReceiverIsRegistered = false;
            }
        }
    }



    public void skipCurrentSample() {

    }


    public void specifySamplesNumber()  {

        // This is the same 1-based progress hint as in saveState, but here it does not depend on
        // serialExecution.
        if (samplesNumberSet && analyzedSamples < samplesNumber) {
            ((ExecutorActivity) getActivity()).setLeftSectionHint((analyzedSamples + 1) + "/" + samplesNumber);

            executorActivity.setLeftSectionAlert(currentCalibrationSample.getLabel());
            executorActivity.setLeftSectionCaption(currentCalibrationSample.getNotes());
        }

        // The bounds check skips the status update once every named sample is done. An empty name
        // also leaves the status unchanged.
        if (analyzedSamples < currentCalibrationSampleNames.size()) {
            String currentSample = currentCalibrationSampleNames.get(analyzedSamples);
            if (!"".equals(currentSample)) {
                ((ExecutorActivity) getActivity()).setLeftSectionStatus(currentSample);
            }
        }

        // !serialExecution unboxes the Boolean, so it must not be null when the analysis is
        // SPECIFY_SAMPLES_ANALYSIS. Every slot is marked "A1" only before the first sample is
        // analyzed.
        if (executorActivity.getCurrentAnalysis().equals(AppConstants.SPECIFY_SAMPLES_ANALYSIS) && !serialExecution && analyzedSamples == 0) {
            for (int i = 0; i < samplesNumber; i++) {
                ((ExecutorActivity) getActivity()).setLeftSectionDetail(i, "A1");
            }
        }

    }



}
