package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import common.AppLog;
import common.AppSettings;
import app.analysis.CalibrationSample;
import app.analysis.NumericalDataSetListAdapter;
import java.util.ArrayList;

/**
 * Root fragment of the numerical photometer analysis block. It collects sample names, tracks how
 * many samples exist and how many have been analysed, and chooses serial or parallel execution.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    private LinearLayout containerLL;
    private LinearLayout ethanolFlow2Container;

    private GestureDetector gestureDetector;

    private NumericalAnalysisStep2FragmentParallel numericalAnalysisStep2FragmentParallel;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;

    private Dialog serialDialog;
    private Dialog parallelAnalysisDialog;

    private Dialog datasetDialog;

    private String id;

    /**
     * Stays null until the user confirms serial execution in startSerialAnalysis, which sets it to
     * true.
     */
    private Boolean serialExecution = null;
    private boolean samplesNumberSet = false;

    private int currentPosition = 0;
    private int samplesNumber = 0;
    private int analyzedSamples = 0;

    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();
    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    private CalibrationSample currentCalibrationSample = null;

    private ExecutorActivity executorActivity;

    /**
     * Builds a new dialog only when neither serialDialog nor the previous parallelAnalysisDialog
     * is showing, so repeated calls never stack a second dialog.
     */
    private void startSerialAnalysis() {
        if (serialDialog == null || (serialDialog !=null && !serialDialog.isShowing())) {
                if (parallelAnalysisDialog == null || (parallelAnalysisDialog != null && !parallelAnalysisDialog.isShowing())) {
                    parallelAnalysisDialog = new Dialog(getActivity());
                    parallelAnalysisDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    parallelAnalysisDialog.setContentView(R.layout.start_serial_analysis_alert);
                    parallelAnalysisDialog.setCancelable(false);

                    Button okButton = (Button) parallelAnalysisDialog.findViewById(R.id.okButton);
                    // Every button in this class uses the same touch pattern. ACTION_DOWN tints
                    // the background with AppSettings.pressedColor, and UP or CANCEL clears the
                    // tint. The gesture detector decides whether the touch counts as a press.
                    // Returning true consumes every event, so the detector receives the whole
                    // sequence.
                    okButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    Button b = (Button) v;
                                    b.getBackground().setColorFilter(AppSettings.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;
                                }
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {
                                    Button b = (Button) v;
                                    b.getBackground().clearColorFilter();
                                    b.invalidate();
                                    break;
                                }
                                default:
                                    break;
                            }
                            if (gestureDetector.onTouchEvent(event)) {
                                serialExecution = true;
                                // "S" tells the activity that serial execution was chosen.
                                // serialExecution is set first, so it is already true if the
                                // activity reacts at once.
                                executorActivity.setFragmentMessage("S");
                                // In a parallel analysis with parallel mode enabled, serial mode
                                // swaps the root container for the second ethanol flow container
                                // in this fragment. Otherwise execution continues straight away.
                                if (((ExecutorActivity) getActivity()).getCurrentAnalysis().equals(AppSettings.parallelAnalysisId) && AppSettings.parallelEnabled) {
                                    containerLL.setVisibility(View.GONE);
                                    ethanolFlow2Container.setVisibility(View.VISIBLE);
                                    parallelAnalysisDialog.dismiss();
                                } else {
                                    continueSerialExecution();
                                }
                            }
                            return true;
                        }
                    });

                    Button cancelButton = (Button) parallelAnalysisDialog.findViewById(R.id.cancelButton);
                    cancelButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    Button b = (Button) v;
                                    b.getBackground().setColorFilter(AppSettings.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                    v.invalidate();
                                    break;
                                }
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL: {
                                    Button b = (Button) v;
                                    b.getBackground().clearColorFilter();
                                    b.invalidate();
                                    break;
                                }
                                default:
                                    break;

                            }
                            if (gestureDetector.onTouchEvent(event)) {
                                parallelAnalysisDialog.dismiss();
                            }
                            return true;
                        }
                    });

                    parallelAnalysisDialog.show();
                }
        }
    }

    /**
     * Replaces the whole adapter with one built from the current lists, so the open dataset dialog
     * shows the added or removed sample. The dialog is only updated while it is showing.
     */
    private void updateDatasetDialogAfterAddingOrRemovingASample() {
        try {
            if (datasetDialog != null && datasetDialog.isShowing()) {
                NumericalDataSetListAdapter adapter = new NumericalDataSetListAdapter(getActivity(), currentCalibrationSampleNames, calibrationSamples, this);
                ((RecyclerView) datasetDialog.findViewById(R.id.samplesList)).setAdapter(adapter);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // In parallel mode at position 2, the step 2 fragment also shows the sample list, so it is
        // refreshed as well.
        if(!isSerial() && currentPosition == 2){
            if(numericalAnalysisStep2FragmentParallel != null){
                numericalAnalysisStep2FragmentParallel.updateUIAfterSampleHasBeenAdded();
            }
        }
    }

    /**
     * Sends the current sample count to the activity's left section. Call it after every change to
     * samplesNumber.
     */
    private void writeXOnUnusedSlots(){
        if(executorActivity != null){
            executorActivity.setLeftSectionStep(samplesNumber);
        }
    }

    /**
     * Asks for one sample name per dialog. Each OK opens the next dialog recursively with
     * createdSamples + 1 until numberOfSamplesToBeCreated names exist. createdSamples is
     * zero-based: with 3 samples, the first dialog has createdSamples 0 and its title shows 1 of
     * 3.
     */
    public void addSample(int numberOfSamplesToBeCreated, int createdSamples) {
        final Dialog setSampleNamesAlertDialogBuilder = new Dialog(getActivity());
        setSampleNamesAlertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        setSampleNamesAlertDialogBuilder.setContentView(R.layout.add_sample_dialog);

        TextView title = (TextView) setSampleNamesAlertDialogBuilder.findViewById(R.id.titleTextView);
        title.setText(getResources().getString(R.string.add_sample, (createdSamples + 1), numberOfSamplesToBeCreated));

        final AutoCompleteTextView etSampleName = (AutoCompleteTextView) setSampleNamesAlertDialogBuilder.findViewById(R.id.sampleNameEditText);
        etSampleName.setFilters(new InputFilter[]{AppSettings.sampleNameFilter()});
        String[] knownSampleNames = AppSettings.sampleNames.toArray(new String[0]);
        ArrayAdapter<String> sampleNamesAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.autocomplete_sample_names, knownSampleNames);
        etSampleName.setAdapter(sampleNamesAdapter);

        setSampleNamesAlertDialogBuilder.setCancelable(false);
        // The suggested name follows the number of names collected so far. With two names already
        // stored, the field shows "Sample 3".
        etSampleName.setText(getActivity().getResources().getString(R.string.sample) + " " + (currentCalibrationSampleNames.size() + 1));

        Button cancelButton = (Button) setSampleNamesAlertDialogBuilder.findViewById(R.id.cancelButton);
        Button okButton = (Button) setSampleNamesAlertDialogBuilder.findViewById(R.id.okButton);
        final Button okAllButton = (Button) setSampleNamesAlertDialogBuilder.findViewById(R.id.okAllButton);

        // "OK all" appears only when there is more than one sample to name.
        if (numberOfSamplesToBeCreated < 2) {
            okAllButton.setVisibility(View.GONE);
        }

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppSettings.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;

                }
                if (gestureDetector.onTouchEvent(event)) {
                    executorActivity.hideSoftKeyboard(okAllButton);
                    // Cancelling at any step discards every name collected in the chain and resets
                    // the sample count to 0. It does not keep a partial list.
                    samplesNumberSet = false;
                    samplesNumber = 0;
                    writeXOnUnusedSlots();
                    currentCalibrationSampleNames.clear();
                    if (setSampleNamesAlertDialogBuilder.isShowing()) {
                        try {
                            setSampleNamesAlertDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                        }
                    }
                }
                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppSettings.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;

                }
                if (gestureDetector.onTouchEvent(event)) {
                    // Double quotes are rejected outright. Other characters are limited by
                    // AppSettings.sampleNameFilter.
                    if (etSampleName.getText().toString().contains("\"")) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                    } else if (!etSampleName.getText().toString().equals("") && currentCalibrationSampleNames.indexOf(etSampleName.getText().toString()) != -1) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                    } else {
                        // An empty field is accepted here and replaced by "Sample N", where N is
                        // createdSamples + 1. Only this default name is remembered in
                        // AppSettings.sampleNames. A typed name is not remembered on this path.
                        if (etSampleName.getText().toString().equals("")) {
                            currentCalibrationSampleNames.add(getActivity().getResources().getString(R.string.sample) + " " + (createdSamples + 1));
                            if (!AppSettings.sampleNames.contains(getActivity().getResources().getString(R.string.sample) + " " + (createdSamples + 1))) {
                                AppSettings.sampleNames.add(getActivity().getResources().getString(R.string.sample) + " " + (createdSamples + 1));
                            }
                        } else {
                            currentCalibrationSampleNames.add(etSampleName.getText().toString());
                        }

                        // Ask for the next name until all samples are named
                        if ((createdSamples + 1) < numberOfSamplesToBeCreated) {
                            addSample(numberOfSamplesToBeCreated, createdSamples + 1);
                        } else {
                            executorActivity.hideSoftKeyboard(okAllButton);
                            // The calibration sample takes the first collected name and the
                            // activity's current fragment score.
                            currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(0), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());
                            saveState();

                            // A score of -1f means no lambda was provided, so the flow goes to
                            // noLambdaProvided instead of the next page.
                            if (((ExecutorActivity) getActivity()).getFragmentScore() == -1f) {
                                noLambdaProvided();
                            } else {
                                goToNextPage();
                            }
                        }
                        // This dialog is dismissed only after the next one has been created and
                        // shown, so one dialog is always on screen during the chain.
                        if (setSampleNamesAlertDialogBuilder.isShowing()) {
                            try {
                                setSampleNamesAlertDialogBuilder.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLog.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                            }
                        }
                    }
                }
                return true;
            }
        });

        okAllButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppSettings.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;

                }
                if (gestureDetector.onTouchEvent(event)) {
                    executorActivity.hideSoftKeyboard(okAllButton);
                    // Name all remaining samples with the default name
                    for (int i = (createdSamples + 1); i <= numberOfSamplesToBeCreated; i++) {
                        currentCalibrationSampleNames.add(getActivity().getResources().getString(R.string.sample) + " " + (i));
                        // Only the text currently in the field is added to
                        // AppSettings.sampleNames, never the generated names.
                        if (!AppSettings.sampleNames.contains(etSampleName.getText().toString()))
                            AppSettings.sampleNames.add(etSampleName.getText().toString());
                    }

                    currentCalibrationSample = new CalibrationSample(currentCalibrationSampleNames.get(0), ((ExecutorActivity) getActivity()).getFragmentScore(), executorActivity.getCurrentAnalysis());

                    if (setSampleNamesAlertDialogBuilder.isShowing()) {
                        try {
                            setSampleNamesAlertDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                        }
                    }
                    saveState();
                    if (((ExecutorActivity) getActivity()).getFragmentScore() == -1f) {
                        noLambdaProvided();
                    } else {
                        goToNextPage();
                    }
                }
                return true;
            }
        });

        try {
            setSampleNamesAlertDialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
        }
    }

    /**
     * Adds a single sample to an existing dataset, so "OK all" is always hidden. Unlike addSample,
     * an empty name is not replaced by a default.
     */
    public void addSampleToDataset() {
        final Dialog alertDialogBuilder = new Dialog(getActivity());
        alertDialogBuilder.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        alertDialogBuilder.setContentView(R.layout.add_sample_dialog);

        TextView title = (TextView) alertDialogBuilder.findViewById(R.id.titleTextView);
        title.setText(getResources().getString(R.string.add_sample_no_params));

        final AutoCompleteTextView etSampleName = (AutoCompleteTextView) alertDialogBuilder.findViewById(R.id.sampleNameEditText);
        etSampleName.setFilters(new InputFilter[]{AppSettings.sampleNameFilter()});
        String[] knownSampleNames = AppSettings.sampleNames.toArray(new String[0]);
        ArrayAdapter<String> sampleNamesAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.autocomplete_sample_names, knownSampleNames);
        etSampleName.setAdapter(sampleNamesAdapter);

        alertDialogBuilder.setCancelable(false);
        etSampleName.setText(getActivity().getResources().getString(R.string.sample) + " " + (currentCalibrationSampleNames.size() + 1));

        Button cancelButton = (Button) alertDialogBuilder.findViewById(R.id.cancelButton);
        Button okButton = (Button) alertDialogBuilder.findViewById(R.id.okButton);
        final Button okAllButton = (Button) alertDialogBuilder.findViewById(R.id.okAllButton);

        okAllButton.setVisibility(View.GONE);

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppSettings.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;

                }
                if (gestureDetector.onTouchEvent(event)) {
                    executorActivity.hideSoftKeyboard(okAllButton);
                    if(alertDialogBuilder.isShowing())
                        try {
                            alertDialogBuilder.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                        }
                }
                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button b = (Button) v;
                        b.getBackground().setColorFilter(AppSettings.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button b = (Button) v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;

                }
                if (gestureDetector.onTouchEvent(event)) {
                    // The duplicate check is the same exact match as in addSample. A duplicate
                    // keeps the dialog open.
                    if (!etSampleName.getText().toString().equals("") && currentCalibrationSampleNames.indexOf(etSampleName.getText().toString()) != -1) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                    }else{
                        // An empty name shows a toast, but the steps after this branch still run.
                        // The dialog is then saved and closed without adding a sample.
                        if (etSampleName.getText().toString().equals(""))
                            Toast.makeText(getActivity(), getResources().getString(R.string.empty_sample_name_dataset), Toast.LENGTH_SHORT).show();
                        else {
                            currentCalibrationSampleNames.add(etSampleName.getText().toString());
                            samplesNumber++;
                            if (!AppSettings.sampleNames.contains(etSampleName.getText().toString()))
                                AppSettings.sampleNames.add(etSampleName.getText().toString());

                            writeXOnUnusedSlots();

                            // The "analysed/total" hint is shown only past position 2. Example: 2
                            // analysed out of 5 samples shows "3/5".
                            if (currentPosition > 2) {
                                ((ExecutorActivity) getActivity()).setLeftSectionHint((analyzedSamples + 1) + "/" + samplesNumber);
                            }
                            // The index moves past position 2 in parallel mode and past position 1
                            // in serial mode.
                            if (!serialExecution) {
                                if (currentPosition > 2) {
                                    ((ExecutorActivity) getActivity()).setLeftSectionIndex(samplesNumber);
                                }
                            } else {
                                if (currentPosition > 1) {
                                    ((ExecutorActivity) getActivity()).setLeftSectionIndex(samplesNumber);
                                }
                            }
                            // The step 8 fragment may not exist yet. Any error while refreshing it
                            // is printed and ignored, so the sample is still added.
                            try {
                                if(numericalAnalysisStep8Fragment != null)
                                    numericalAnalysisStep8Fragment.updateView();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            updateDatasetDialogAfterAddingOrRemovingASample();
                        }
                        // The steps from here run for both the empty-name branch and the
                        // added-sample branch. Progress is set to samplesNumber - 1, for example 4
                        // after the fifth sample.
                        executorActivity.hideSoftKeyboard(okAllButton);
                        saveState();
                        ((ExecutorActivity) getActivity()).setLeftSectionProgress((samplesNumber - 1));
                        if(alertDialogBuilder.isShowing())
                            try {
                                alertDialogBuilder.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLog.error("NumericalAnalysisRootFragment", "Error showing Dialog");
                            }
                    }
                }

                return true;
            }
        });

        try {
            alertDialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("NumericalAnalysisRootFragment", "Error showing AlertDialog.");
        }
    }

}
