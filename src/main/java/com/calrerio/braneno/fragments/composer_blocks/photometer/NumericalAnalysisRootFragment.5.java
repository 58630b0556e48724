package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.utils.NonSwipeableViewPager;
import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import analysis.SampleTag;
import app.analysis.StepResult;
import java.util.ArrayList;

public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    private NonSwipeableViewPager mPager;
    /**
     * Pages run from 0 to 8. NUM_PAGES - 1 (8) is the last page and NUM_PAGES - 2 (7) is the one
     * before it.
     */
    private static int NUM_PAGES = 9;

    private Button editButton;
    
    private int sampleNameIndex;
    private String oldSampleName;
    private Dialog datasetDialog;
    
    private String id;

    /**
     * Stays null until the execution mode is chosen.
     */
    private Boolean serialExecution = null;

    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<CalibrationSample>();
    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<SampleTag>();
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<String>();

    /**
     * Working copies filled when the edit dialog opens; the committed values are the fields above.
     */
    private String currentSampleBatchTemp;
    private ArrayList<SampleTag> currentCalibrationSampleTagsTemp;

    private ExecutorActivity executorActivity;
    private GestureDetector gestureDetector;
    
    private int currentPosition = 0;
    
    private int samplesNumber = 0;
    private int analyzedSamples = 0;

    private NumericalAnalysisStep2Fragment numericalAnalysisStep2Fragment;
    private NumericalAnalysisStep2FragmentParallel numericalAnalysisStep2FragmentParallel;

    private NumericalAnalysisStep4Fragment numericalAnalysisStep4Fragment;

    private NumericalAnalysisStep5Fragment numericalAnalysisStep5Fragment;
    private NumericalAnalysisStep5FragmentParallel numericalAnalysisStep5FragmentParallel;

    private NumericalAnalysisStep7Fragment numericalAnalysisStep7Fragment;

    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;

    @Override
    public void askForLambda() {
        
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(
                R.color.grey_white_1000);
        dialog.setContentView(R.layout.calibration_new_sample_dialog);
        // Not cancelable, so only the buttons close the dialog.
        dialog.setCancelable(false);

        TextView textView = (TextView) dialog.findViewById(R.id.textView2);
        textView.setVisibility(View.GONE);
        EditText pwdEditText = (EditText) dialog.findViewById(R.id.pwdEditText);
        pwdEditText.setVisibility(View.GONE);

        final EditText lambdaEditText = (EditText) dialog.findViewById(R.id.lambdaEditText);
        lambdaEditText.setText("");

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        final Button okButton = (Button) dialog.findViewById(R.id.okButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                dialog.dismiss(); 
            }
        });
        
        okButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                String sampleNameString = lambdaEditText.getText().toString();

                // An empty, unparsable or out-of-range value shows a message and keeps the dialog
                // open.
                if (!"".equals(sampleNameString)) {
                    
                    try {
                        float thisFloat = Float.parseFloat(sampleNameString);

                        // Both bounds are inclusive.
                        if (thisFloat >= AppConstants.MIN_LAMBDA && thisFloat <= AppConstants.MAX_LAMBDA) {
                            ((ExecutorActivity)getActivity()).setFragmentThreshold(thisFloat);

                            dialog.dismiss();
                        } else {
                            Toast.makeText(
                                    getActivity(),
                                    getResources().getString(R.string.lambda_empty, "" + AppConstants.formatLambda(AppConstants.MIN_LAMBDA), "" + AppConstants.formatLambda(AppConstants.MAX_LAMBDA)),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.wrong_samples_number),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.lambda_empty, "" + AppConstants.formatLambda(AppConstants.MIN_LAMBDA), "" + AppConstants.formatLambda(AppConstants.MAX_LAMBDA)),
                            Toast.LENGTH_SHORT).show();
                }
                
            }
        });

        dialog.show();
    }
    
    @Override
    public void askForNameAndLambda() {

        currentSampleBatchTemp = "";
        // Reset the working copies so values from an earlier opening of the dialog do not show up.
        currentCalibrationSampleTagsTemp.clear();

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.numerical_analysis_edit_dialog);
        dialog.setCancelable(false);

        final EditText sampleNameEditText = (EditText)dialog.findViewById(R.id.pwdEditText);

        // Clamp the index to the last name once every sample is analysed: with 3 names and
        // analyzedSamples 3 it is 2, with analyzedSamples 1 it is 1. The name list must hold at
        // least one entry, or the index becomes -1 and get throws.
        sampleNameIndex = (analyzedSamples >= currentCalibrationSampleNames.size())?(currentCalibrationSampleNames.size()-1):analyzedSamples;
        oldSampleName = currentCalibrationSampleNames.get(sampleNameIndex);
        sampleNameEditText.setText(currentCalibrationSampleNames.get(sampleNameIndex));
        
        FileLogger.debug("NumericalAnalysisRootFragment", "TESTTESTTEST currentSampleBatch = " + currentSampleBatch + " ; \"\".equals(currentSampleBatch) = " + "".equals(currentSampleBatch));

        // With no batch entered yet, use the batch stored for this sample. It is used only if the
        // returned result carries the same sample name; a failed or mismatched lookup leaves the
        // batch empty.
        if ("".equals(currentSampleBatch)) {
            try {
                StepResult experimentAnalysisData = executorActivity.findFragmentResult(currentCalibrationSampleNames.get(sampleNameIndex), getBlockId());
                if (currentCalibrationSampleNames.get(sampleNameIndex).equals(experimentAnalysisData.getSampleName())) {
                    currentSampleBatchTemp = experimentAnalysisData.getBatch();
                } else {
                    currentSampleBatchTemp = "";
                }

                FileLogger.debug("NumericalAnalysisRootFragment", "TESTTESTTEST inside 1 , currentCalibrationSampleNames.get(sampleNameIndex) = " + currentCalibrationSampleNames.get(sampleNameIndex) + " ; currentCalibrationSampleNames.get(sampleNameIndex).equals(experimentAnalysisData.getSampleName()) = " + currentCalibrationSampleNames.get(sampleNameIndex).equals(experimentAnalysisData.getSampleName()) + " ; currentSampleBatchTemp = " + currentSampleBatchTemp);

            } catch (Exception e) {
                currentSampleBatchTemp = "";
            }
        } else {
            currentSampleBatchTemp = currentSampleBatch;

            FileLogger.debug("NumericalAnalysisRootFragment", "TESTTESTTEST inside 2 , currentSampleBatchTemp = currentSampleBatch = " + currentSampleBatchTemp);
        }

        // get current tags from main activity
        if (currentCalibrationSampleTags.size() == 0) {
            try {
                StepResult experimentAnalysisData = executorActivity.findFragmentResult(currentCalibrationSampleNames.get(sampleNameIndex), getBlockId());

                if (currentCalibrationSampleNames.get(sampleNameIndex).equals(experimentAnalysisData.getSampleName())) {
                    for (SampleTag tag : experimentAnalysisData.getTags()) {
                        currentCalibrationSampleTagsTemp.add(new SampleTag(tag.getName(), tag.getValue()));
                    }
                } else {
                    currentCalibrationSampleTagsTemp.clear();
                }
            } catch (Exception e) {
                currentCalibrationSampleTagsTemp.clear();
            }
        } else {
            currentCalibrationSampleTagsTemp.clear();
            // Tags already entered are reused as the same objects, not copies.
            for (SampleTag tag : currentCalibrationSampleTags) {
                currentCalibrationSampleTagsTemp.add(tag);
            }
        }

        final EditText sampleBatchEditText = (EditText)dialog.findViewById(R.id.sampleBatchEditText);
        sampleBatchEditText.setText(currentSampleBatchTemp);

        // Joins names with ", " and no trailing separator: tags x, y, z give "x, y, z".
        String tagsConcatenated = "";
        if (currentCalibrationSampleTagsTemp != null) {
            for (int i = 0; i < currentCalibrationSampleTagsTemp.size(); i++) {
                tagsConcatenated += currentCalibrationSampleTagsTemp.get(i).getName();
                if (i < currentCalibrationSampleTagsTemp.size()-1) {
                    tagsConcatenated += ", ";
                }
            }
        }

        final EditText sampleTagsEditText = (EditText)dialog.findViewById(R.id.sampleTagsEditText);
        sampleTagsEditText.setText(tagsConcatenated);
        sampleTagsEditText.setFilters(new InputFilter[] {AppConstants.createTagFilter()});

        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        final Button okButton = (Button) dialog.findViewById(R.id.okButton);

        // Highlight on press and clear it on release or cancel. The dialog closes only when
        // gestureDetector accepts the event. Returning true consumes every event on the button.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent motionEvent) {
                
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Button b = (Button)v;
                        b.getBackground().setColorFilter(AppConstants.HIGHLIGHT_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        Button b = (Button)v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;
                }

                // Hide the keyboard before dismissing so it does not stay open over the activity.
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    executorActivity.hideSoftKeyboard(cancelButton);
                    dialog.dismiss();
                }
                
                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent motionEvent) {
                
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        Button b = (Button)v;
                        b.getBackground().setColorFilter(AppConstants.HIGHLIGHT_COLOR, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        Button b = (Button)v;
                        b.getBackground().clearColorFilter();
                        b.invalidate();
                        break;
                    }
                    default:
                        break;
                }

                // Same press highlight as the cancel button; the fields are read only when
                // gestureDetector accepts the event.
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    
                    String sampleNameString = sampleNameEditText.getText().toString();
                    
                    if (!"".equals(sampleNameString)) {
                        
                        // A name that is unchanged is never a conflict. Otherwise it conflicts
                        // only if it appears elsewhere in the list. With names [A, B] and index 0,
                        // "A" is accepted and "B" is rejected.
                        boolean nameAlreadyInList = sampleNameString.equals(currentCalibrationSampleNames.get(sampleNameIndex))?false:((currentCalibrationSampleNames.indexOf(sampleNameString) < 0)?false:true);
                        
                        if (!nameAlreadyInList) {
                            
                            try {
                            
                                // The name list and the current sample are renamed together so
                                // later lookups by name still find this sample.
                                currentCalibrationSampleNames.set(sampleNameIndex, sampleNameString);
                                currentCalibrationSample.setSampleId(sampleNameString);
                                ((ExecutorActivity)getActivity()).setLeftSectionStatus(sampleNameString);

                                currentSampleBatchTemp = sampleBatchEditText.getText().toString();

                                // String.split drops trailing empty pieces but keeps inner ones.
                                // "a, b," gives two tags, "a,,b" gives three with an empty middle
                                // one, and an empty field gives one tag with an empty name.
                                String[] tagsSplit = sampleTagsEditText.getText().toString().split(",");
                                currentCalibrationSampleTagsTemp.clear();
                                for (String tag : tagsSplit) {
                                    currentCalibrationSampleTagsTemp.add(new SampleTag(tag.trim(), ""));
                                }

                                // Once committed, a non-empty batch makes the next dialog use it
                                // instead of the stored lookup.
                                currentSampleBatch = sampleBatchEditText.getText().toString();
                                currentCalibrationSampleTags.clear();
                                for (String tag : tagsSplit) {
                                    currentCalibrationSampleTags.add(new SampleTag(tag.trim(), ""));
                                }

                                ((ExecutorActivity)getActivity()).setFragmentDetails(sampleNameString, oldSampleName, currentSampleBatchTemp, tagsSplit);

                                executorActivity.hideSoftKeyboard(okButton);
                                dialog.dismiss();

                                // Only page 8 shows the details, so it is refreshed only when it
                                // is the current page.
                                if (mPager.getCurrentItem() == NUM_PAGES - 1 && numericalAnalysisStep8Fragment != null) {
                                    numericalAnalysisStep8Fragment.updateView();
                                }
                            }
                            catch (NumberFormatException e) {
                                Toast.makeText(getActivity(),
                                        getResources().getString(R.string.wrong_samples_number),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.sample_name_already_used),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.name_or_lambda_empty),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                
                executorActivity.setFragmentIndex(6);
                
                return true;
            }
        });
        dialog.show();

    }

    @Override
    public void askForTags(int sampleIndex) {
        // Tags can be edited for samples already read and for the one at index analyzedSamples;
        // later ones are refused.
        if (sampleIndex <= analyzedSamples) {
            editSampleTags(currentCalibrationSampleNames.get(sampleIndex));
        } else {
            Toast.makeText(getActivity(), R.string.samples_not_yet_read, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void decrementAnalyzedSamplesNumber() {
        analyzedSamples--;
    }

    @Override
    public void deleteDatasetItem(final String sampleName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setMessage(getString(R.string.confirm_delete_dataset_sample, sampleName))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // Deleting the only sample needs a second confirmation and closes the
                        // activity instead of leaving an analysis with no samples.
                        if (samplesNumber == 1) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

                            builder1.setMessage(getString(R.string.confirm_delete_analysis_last_sample))
                                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {

                                            ((ExecutorActivity)getActivity()).isFragmentActive();
                                            getActivity().finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            AlertDialog alertDialog = builder1.create();
                            alertDialog.show();
                        } else {

                            // sampleName must be in the name list; indexOf returns -1 otherwise
                            // and remove(-1) throws.
                            int sampleIndex = currentCalibrationSampleNames.indexOf(sampleName);

                            currentCalibrationSampleNames.remove(sampleIndex);

                            FileLogger.debug("NumericalAnalysisRootFragment", "Trying to remove " + sampleName + " calibrationSamples...");

                            boolean sampleWasCounted = false;

                            for (int i = 0; i < calibrationSamples.size(); i++) {
                                CalibrationSample calibrationSample = calibrationSamples.get(i);

                                if (calibrationSample.getSampleId() != null && sampleName.equals(calibrationSample.getSampleId())) {

                                    // A removed sample counts as analysed in serial mode. In
                                    // parallel mode it counts only on page 4 with exactly one A1
                                    // value, or on page 7 (NUM_PAGES - 2) with exactly one A2
                                    // value.
                                    boolean condition = (isSerial()||(!isSerial() && currentPosition == 4 && calibrationSample.getA1Values().size() == 1)||(!isSerial() && currentPosition == (NUM_PAGES - 2) && calibrationSample.getA2Values().size() == 1));
                                    if (condition) {
                                        sampleWasCounted = true;
                                    }

                                    calibrationSamples.remove(i);

                                    FileLogger.debug("NumericalAnalysisRootFragment", "Removed");
                                }
                            }

                            samplesNumber--;

                            if (sampleWasCounted) {
                                decrementAnalyzedSamplesNumber();
                            }

                            // The shown position is analyzedSamples + 1, capped at the total. For
                            // example, 1 analysed of 3 shows "2/3", and 3 analysed of 3 shows
                            // "3/3".
                            int actualCurrentNumber = analyzedSamples + 1 > samplesNumber ? samplesNumber : analyzedSamples + 1;
                            String sampleCountString = actualCurrentNumber + "/" + samplesNumber;

                            ((ExecutorActivity)getActivity()).showAnalysisStatus(sampleName, sampleCountString, samplesNumber, currentPosition, serialExecution);

                            updateDatasetDialogAfterAddingOrRemovingASample();

                            // If the removed sample is the one in progress, its batch and tags are
                            // cleared so the next sample does not inherit them.
                            if (currentCalibrationSample != null && currentCalibrationSample.getSampleId().equals(sampleName)) {
                                currentCalibrationSample = null;
                                currentSampleBatch = "";
                                currentCalibrationSampleTags.clear();

                                // serialExecution is unboxed here, so it must be set before a
                                // sample can be deleted.
                                if (serialExecution) {
                                    executorActivity.setLeftSectionEnabled(false);
                                    editButton.setEnabled(false);

                                    // Each timer is cancelled in its own try, so one failure does
                                    // not keep the others running.
                                    try {
                                        if (numericalAnalysisStep2Fragment != null) {
                                            numericalAnalysisStep2Fragment.cancelTimer();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        if (numericalAnalysisStep4Fragment != null) {
                                            numericalAnalysisStep4Fragment.cancelTimer();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        if (numericalAnalysisStep5Fragment != null) {
                                            numericalAnalysisStep5Fragment.cancelTimer();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        if (numericalAnalysisStep7Fragment != null) {
                                            numericalAnalysisStep7Fragment.cancelTimer();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // NUM_PAGES - 1 is page 8 and NUM_PAGES - 2 is page 7.
                                    // currentPosition is set before goToNextPage so the move
                                    // starts from that page. analyzedSamples is decremented again
                                    // on top of any decrement made above.
                                    if (analyzedSamples != samplesNumber && currentPosition != (NUM_PAGES - 1)) {
                                        currentPosition = (NUM_PAGES - 1);
                                        decrementAnalyzedSamplesNumber();
                                        goToNextPage();
                                    } else if (analyzedSamples == samplesNumber) {
                                        currentPosition = (NUM_PAGES - 2);
                                        decrementAnalyzedSamplesNumber();
                                        goToNextPage();
                                    }

                                } else {
                                    try {
                                        if (numericalAnalysisStep2FragmentParallel != null) {
                                            numericalAnalysisStep2FragmentParallel.cancelTimer();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    
                                    // In parallel mode, no page move happens on pages 3, 6 and 8.
                                    if (currentPosition != 3 && currentPosition != 6 && currentPosition != 8) {
                                        goToNextPage();

                                        if (currentPosition == 4) {
                                            if (numericalAnalysisStep5FragmentParallel != null) {
                                                numericalAnalysisStep5FragmentParallel.removeContainerRL();
                                            }
                                        }
                                    }
                                    specifySamplesNumber();
                                }
                            }

                            try {
                                if (currentPosition == (NUM_PAGES - 1) && numericalAnalysisStep8Fragment != null) {
                                    numericalAnalysisStep8Fragment.updateView();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Saved after every counter and list change above, so the stored state
                            // matches the removal.
                            saveState();

                            // The dataset dialog is closed because it still lists the removed
                            // sample.
                            if (datasetDialog != null && datasetDialog.isShowing()) {
                                try {
                                    datasetDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
