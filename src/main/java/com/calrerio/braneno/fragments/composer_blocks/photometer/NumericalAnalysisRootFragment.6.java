package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.utils.NonSwipeableViewPager;
import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import analysis.SampleTag;
import analysis.SpectrumRecord;
import java.util.ArrayList;

/**
 * Root fragment of the photometer numerical analysis block. It owns the step pager and the sample
 * state shared by the steps: names in measurement order, stored calibration samples and the sample
 * currently being measured.
 */
public class NumericalAnalysisRootFragment extends ExperimentBlockFragment {

    /**
     * Stays null until set, and is passed as-is to the result lookup in editSampleTags.
     */
    private Boolean serialExecution = null;
    private NonSwipeableViewPager mPager;
    /**
     * Number of pager steps. The last step, at index NUM_PAGES - 1, hosts the summary fragment
     * that is refreshed after edits.
     */
    private static int NUM_PAGES = 9;

    private String id;
    private String bgImageParams;
    private String graphicalParams;

    private ExecutorActivity executorActivity;
    private GestureDetector gestureDetector;

    private ImageView arrow1,arrow2;
    private ImageView material1,material2,material3,material4,material5,material7,material8;
    private TextView material1TV, material2TV, material3TV, material5TV;
    private TextView titleTV1, titleTV2, titleTV3;
    private ImageButton skipTimerButton;
    private RelativeLayout glucFructSucroseContainer, glucFructSucroseInstructions1Container;

    private int firstTimerDuration;
    private int currentFirstTimerValue = 0;
    private int currentSecondTimerValue = 0;

    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one. This value
     * remains until the constant is assigned.
     */
    private float ibuConstant = Float.MIN_VALUE;

    private String flowId = "";

    private ArrayList<CalibrationSample> calibrationSamples = new ArrayList<>();
    private CalibrationSample currentCalibrationSample = null;
    private String currentSampleBatch = "";
    private ArrayList<SampleTag> currentCalibrationSampleTags = new ArrayList<>();

    private ArrayList<SampleTag> selectedSampleTags = new ArrayList<>();
    private ArrayList<String> currentCalibrationSampleNames = new ArrayList<>();
    private String ethanolHandlingMethod = "";

    private int samplesNumber = 0;
    private int analyzedSamples = 0;

    private int interruptedAndResumed;
    private NumericalAnalysisStep8Fragment numericalAnalysisStep8Fragment;

    /**
     * Shows the hydrolysis instructions. Total sugars analysis gets a narrower layout, and its
     * "total_sugars_2" flow hides the second transfer step and swaps in glass and tube images.
     * Other analyses always hide the second step and use larger images.
     */
    public void displayHydrolizationScreen(){
        skipTimerButton.setEnabled(true);
        glucFructSucroseContainer.setVisibility(View.VISIBLE);
        glucFructSucroseInstructions1Container.setVisibility(View.VISIBLE);

        if(AppConstants.TOTAL_SUGARS_ANALYSIS.equals(((ExecutorActivity)getActivity()).getCurrentAnalysis())) {
            if ("total_sugars_2".equals(flowId)) {
                material7.setVisibility(View.GONE);
                material8.setVisibility(View.GONE);
                arrow2.setVisibility(View.GONE);
                material5TV.setVisibility(View.GONE);
                Drawable newGlass = ContextCompat.getDrawable(getActivity(), R.drawable.l_beer_glass_40);
                Drawable newEppendorf = ContextCompat.getDrawable(getActivity(), R.drawable.eppendorf_40);
                material4.setImageDrawable(newGlass);
                material5.setImageDrawable(newEppendorf);
                material3TV.setText(R.string.instruction_transfer_sample_gluc_fruct_sucrose_3_2);
            }else{
                material7.setVisibility(View.VISIBLE);
                material8.setVisibility(View.VISIBLE);
                arrow2.setVisibility(View.VISIBLE);
                material5TV.setVisibility(View.VISIBLE);
            }

            // Step titles are shown only when execution is not serial.
            if(!isSerial()) {
                titleTV1.setVisibility(View.VISIBLE);
                titleTV2.setVisibility(View.VISIBLE);
                titleTV3.setVisibility(View.VISIBLE);
            }
            // Sizes are given in dp and converted to pixels for the current screen density.
            material1.getLayoutParams().height = AppConstants.dpToPx(getContext(), 300);
            material1.getLayoutParams().width = AppConstants.dpToPx(getContext(), 130);
            material2.getLayoutParams().height = AppConstants.dpToPx(getContext(), 300);
            material2.getLayoutParams().width = AppConstants.dpToPx(getContext(), 130);
            material3.getLayoutParams().height = AppConstants.dpToPx(getContext(), 300);
            material3.getLayoutParams().width = AppConstants.dpToPx(getContext(), 130);
            arrow1.getLayoutParams().width = AppConstants.dpToPx(getContext(), 100);
            material1TV.getLayoutParams().width = AppConstants.dpToPx(getContext(), 120);
            material2TV.getLayoutParams().width = AppConstants.dpToPx(getContext(), 280);

        }else{
            material7.setVisibility(View.GONE);
            material8.setVisibility(View.GONE);
            arrow2.setVisibility(View.GONE);
            material5TV.setVisibility(View.GONE);
            material1.getLayoutParams().height = AppConstants.dpToPx(getContext(), 320);
            material1.getLayoutParams().width = AppConstants.dpToPx(getContext(), 160);
            material2.getLayoutParams().height = AppConstants.dpToPx(getContext(), 330);
            material2.getLayoutParams().width = AppConstants.dpToPx(getContext(), 260);
            material3.getLayoutParams().height = AppConstants.dpToPx(getContext(), 330);
            material3.getLayoutParams().width = AppConstants.dpToPx(getContext(), 260);
            arrow1.getLayoutParams().width = AppConstants.dpToPx(getContext(), 120);
            material1TV.getLayoutParams().width = AppConstants.dpToPx(getContext(), 220);
            material2TV.getLayoutParams().width = AppConstants.dpToPx(getContext(), 460);
        }
    }

    /**
     * Opens a modal dialog to rename a sample and edit its batch, notes, dilution factor and tags.
     * Samples not yet measured allow only renaming.
     */
    public void editSampleData(String selectedSampleName) {
        Dialog editDatasetDialog = new Dialog(getActivity());
        editDatasetDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        editDatasetDialog.setContentView(R.layout.numerical_analysis_edit_dataset_dialog);
        editDatasetDialog.setCancelable(false);
        String selectedSampleBatch = "";
        // This single-element array holds the joined tag names shown in the tags field.
        final String[] selectedSampleVolume = {""};
        String selectedSampleNotes = "";
        String selectedSampleLabel = "";

        final AutoCompleteTextView sampleNameEditText = (AutoCompleteTextView) editDatasetDialog.findViewById(R.id.sampleNameEditText);
        sampleNameEditText.setFilters(new InputFilter[]{AppConstants.getSampleNameFilter()});
        TextView notAvailableTextView = (TextView) editDatasetDialog.findViewById(R.id.notAvailableInstructions);
        EditText sampleBatchEditText = (EditText) editDatasetDialog.findViewById(R.id.sampleBatchEditText);
        EditText sampleNotesEditText = (EditText) editDatasetDialog.findViewById(R.id.idEditText);
        EditText dilutionFactorEditText = (EditText) editDatasetDialog.findViewById(R.id.dilutionFactorEditText);
        LinearLayout dilutionFactorLayout = editDatasetDialog.findViewById(R.id.dilutionFactorContainer);
        final EditText sampleTagsEditText = (EditText) editDatasetDialog.findViewById(R.id.sampleTagsEditText);
        sampleTagsEditText.setFilters(new InputFilter[]{AppConstants.getSampleNameFilter()});

        Button cancelButton, okButton;

        // A stored result for this sample and block is used first. The in-progress calibration
        // sample is used only when its id matches the name. Otherwise every field opens empty.
        SpectrumRecord spectrumRecord = executorActivity.findFragmentResult(selectedSampleName, getBlockId());
        if (spectrumRecord != null) {
            ArrayList<SampleTag> sampleTags = spectrumRecord.getTags();
            selectedSampleBatch = spectrumRecord.getBatch();
            // The record's dilution factor fills the dilution field, and its sample id fills the
            // notes field.
            selectedSampleLabel = spectrumRecord.getDilutionFactor();
            selectedSampleNotes = spectrumRecord.getSampleId();
            if (sampleTags != null) {
                // Tag names are joined with ", ". For example, tags x, y, z become "x, y, z", with
                // no trailing separator.
                for (int sampleTagIndex = 0; sampleTagIndex < sampleTags.size(); sampleTagIndex++) {
                    selectedSampleVolume[0] += sampleTags.get(sampleTagIndex).getName();
                    if (sampleTagIndex < sampleTags.size() - 1)
                        selectedSampleVolume[0] += ", ";
                }
            }
        }else if (currentCalibrationSample != null && selectedSampleName.equals(currentCalibrationSample.getSampleId())){
            selectedSampleBatch = currentSampleBatch;
            selectedSampleLabel = currentCalibrationSample.getLabel();
            selectedSampleNotes = currentCalibrationSample.getNotes();
            if(currentCalibrationSampleTags != null) {
                for (int sampleTagIndex = 0; sampleTagIndex < currentCalibrationSampleTags.size(); sampleTagIndex++) {
                    selectedSampleVolume[0] += currentCalibrationSampleTags.get(sampleTagIndex).getName();
                    if(sampleTagIndex < currentCalibrationSampleTags.size()-1)
                        selectedSampleVolume[0] += ", ";
                }
            }
        }

        // Logs the inverse of the editability test applied below.
        FileLogger.debug("NumericalAnalysisRootFragment", "TESTTESTTEST sampleName = " + selectedSampleName+
                                                        " ; selectedSampleBatch = " + selectedSampleBatch +
                                                        " ; currentTagsList = " + selectedSampleVolume[0] +
                                                        " ; position "+currentCalibrationSampleNames.indexOf(selectedSampleName) + " <= analyzedSamples "+
                                                        analyzedSamples + " is "+(currentCalibrationSampleNames.indexOf(selectedSampleName)<= analyzedSamples));

        // The suggestions are a snapshot of the shared name list taken when the dialog opens.
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_sample_names, AppConstants.sampleNames.toArray(new String[0]));
        sampleNameEditText.setAdapter(adapter);

        sampleNameEditText.setText(selectedSampleName);
        sampleBatchEditText.setText(selectedSampleBatch);
        sampleNotesEditText.setText(selectedSampleNotes);
        dilutionFactorEditText.setText(selectedSampleLabel);
        sampleTagsEditText.setText(selectedSampleVolume[0]);




        // A sample whose position in the name list is past analyzedSamples has not been measured
        // yet, so only its name can be edited. For example, with analyzedSamples = 2, positions 0
        // to 2 keep every field and position 3 onward hides them. A name missing from the list
        // gives indexOf -1, which never exceeds a non-negative count.
        if(currentCalibrationSampleNames.indexOf(selectedSampleName)>analyzedSamples){
            sampleBatchEditText.setVisibility(View.GONE);
            sampleTagsEditText.setVisibility(View.GONE);
            sampleNotesEditText.setVisibility(View.GONE);
            dilutionFactorLayout.setVisibility(View.GONE);
            notAvailableTextView.setVisibility(View.VISIBLE);
        }else{
            notAvailableTextView.setVisibility(View.GONE);
        }

        cancelButton = (Button) editDatasetDialog.findViewById(R.id.cancelButton);
        okButton = (Button) editDatasetDialog.findViewById(R.id.okButton);

        cancelButton.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) view;
                        button.getBackground().setColorFilter(AppConstants.PRESSED_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) view;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }

                // The pressed colour follows the raw touch, while the gesture detector decides
                // whether the touch counts as a tap. Returning true consumes every event, so the
                // button's own click handling never runs.
                if(gestureDetector.onTouchEvent(motionEvent)) {
                    executorActivity.hideSoftKeyboard(cancelButton);
                    editDatasetDialog.dismiss();
                }
                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {


                    switch(motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Button button = (Button) view;
                            button.getBackground().setColorFilter(AppConstants.PRESSED_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                            view.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            Button button = (Button) view;
                            button.getBackground().clearColorFilter();
                            button.invalidate();
                            break;
                        }
                    }

                    if (gestureDetector.onTouchEvent(motionEvent)) {

                        // Double quotes are rejected in the tags, name and notes fields before
                        // anything is saved.
                        if(sampleTagsEditText.getText().toString().contains("\"") || sampleNameEditText.getText().toString().contains("\"") || sampleNotesEditText.getText().toString().contains("\"") ) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                        }else {
                            String newSampleName = sampleNameEditText.getText().toString();
                            String newSampleBatch = sampleBatchEditText.getText().toString();
                            String newSampleNotes = sampleNotesEditText.getText().toString();
                            String newSampleVolumeList = sampleTagsEditText.getText().toString();
                            String newSampleLabel = "";

                            // The dilution factor must parse as a float, but the text itself is
                            // stored, not the parsed value. If parsing fails, a message is shown,
                            // the label stays empty and saving still goes on.
                            if (!dilutionFactorEditText.getText().toString().equals("")) {
                                try {
                                    float temp = Float.parseFloat(dilutionFactorEditText.getText().toString());
                                    newSampleLabel = dilutionFactorEditText.getText().toString();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.invalid_dilution_factor), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // Tags are split on commas and trimmed below. For example, "a, b"
                            // becomes tags "a" and "b". Empty text still yields one tag with an
                            // empty name.
                            String[] newSampleVolumesArray = newSampleVolumeList.split(",");

                            try {
                                if (!"".equals(newSampleName)) {
                                    boolean newNameAlreadyInList = false;
                                    // The duplicate check is skipped when the name is unchanged,
                                    // so saving a sample under its own name is allowed.
                                    if (!newSampleName.equals(selectedSampleName)) {
                                        for (String name : currentCalibrationSampleNames) {
                                            if (name.equals(newSampleName)) {
                                                newNameAlreadyInList = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Saving renames the sample in the name list, in the current
                                    // sample when it is the one edited, in the activity's stored
                                    // results and in every matching calibration sample, then
                                    // refreshes the dataset views.
                                    if (newNameAlreadyInList == false) {
                                        int indexOfSelectedSampleName = currentCalibrationSampleNames.indexOf(selectedSampleName);
                                        // The new name replaces the old one at the same index, so
                                        // the list order, which the editability check relies on,
                                        // stays the same.
                                        currentCalibrationSampleNames.set(indexOfSelectedSampleName, newSampleName);

                                        ArrayList<SampleTag> sampleTagList = new ArrayList<>();
                                        for (String volumeString : newSampleVolumesArray) {
                                            sampleTagList.add(new SampleTag(volumeString.trim(), ""));
                                        }

                                        // check if it is sample from this analysis
                                        if (selectedSampleName.equals(currentCalibrationSample.getSampleId())) {
                                            currentCalibrationSample.setSampleId(newSampleName);
                                            currentSampleBatch = newSampleBatch;
                                            currentCalibrationSample.setLabel(newSampleLabel);
                                            currentCalibrationSample.setNotes(newSampleNotes);
                                            currentCalibrationSampleTags.clear();
                                            for (String volumeString : newSampleVolumesArray) {
                                                currentCalibrationSampleTags.add(new SampleTag(volumeString.trim(), ""));
                                            }
                                            ((ExecutorActivity) getActivity()).setLeftSectionStatus(newSampleName);
                                        }

                                        // The shared name list feeds the autocomplete of later
                                        // dialogs, and a name is added to it only once.
                                        if (!AppConstants.sampleNames.contains(newSampleName)) {
                                            AppConstants.sampleNames.add(newSampleName);
                                        }

                                        // The first two calls are keyed by the old name.
                                        // setFragmentDetails receives both the new and the old
                                        // name.
                                        executorActivity.setFragmentSelection(selectedSampleName, newSampleNotes);
                                        executorActivity.setFragmentMeasurement(selectedSampleName, newSampleLabel);
                                        executorActivity.setFragmentDetails(newSampleName, selectedSampleName, newSampleBatch, newSampleVolumesArray);

                                        // check if it is sample from this analysis
                                        if (selectedSampleName.equals(currentCalibrationSample.getSampleId())) {
                                            executorActivity.setLeftSectionNotes(newSampleLabel);
                                            executorActivity.setLeftSectionLabel(newSampleNotes);
                                        }

                                        // Every stored calibration sample with the old id is
                                        // renamed, not just the first one.
                                        for (CalibrationSample sample : calibrationSamples) {
                                            if (selectedSampleName.equals(sample.getSampleId())) {
                                                sample.setSampleId(newSampleName);
                                                sample.setLabel(newSampleLabel);
                                                sample.setNotes(newSampleNotes);
                                            }
                                        }

                                        updateDatasetDialogAfterAddingOrRemovingASample();

                                        if(numericalAnalysisStep8Fragment!=null)
                                            numericalAnalysisStep8Fragment.updateView();


                                        executorActivity.hideSoftKeyboard(okButton);
                                        editDatasetDialog.dismiss();
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.sample_name_already_used), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.name_or_lambda_empty), Toast.LENGTH_SHORT).show();
                                }
                            } catch (NumberFormatException e) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.wrong_samples_number), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // This runs on every recognised tap on OK, whether the edit was saved,
                        // rejected for a quote character, or rejected for a duplicate or empty
                        // name.
                        executorActivity.setFragmentIndex(15);
                    }
                    return true;
                }
        });

        editDatasetDialog.show();

    }

    /**
     * Opens a modal dialog to edit only a sample's tags, starting from the tags stored for its
     * position in the name list.
     */
    public void editSampleTags(String selectedSampleName) {

        // The result lookup uses the sample's position in the name list, which is -1 for an
        // unknown name.
        final int fragmentPosition = currentCalibrationSampleNames.indexOf(selectedSampleName);
        ArrayList<SampleTag> tagsList = ((ExecutorActivity) getActivity()).getFragmentResults(fragmentPosition, getBlockId(), serialExecution);
        selectedSampleTags.clear();
        // The fetched tags are copied into the reused field list, replacing whatever the previous
        // dialog left there.
        selectedSampleTags.addAll(tagsList);

        final Dialog setSamplesTagsDialog = new Dialog(getActivity());
        setSamplesTagsDialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        setSamplesTagsDialog.setContentView(R.layout.numerical_analysis_set_tags_dialog);
        setSamplesTagsDialog.setCancelable(false);

        String rawTagsList = "";
        if(selectedSampleTags != null) {
            for (int sampleTagIndex = 0; sampleTagIndex < selectedSampleTags.size(); sampleTagIndex++) {
                rawTagsList += selectedSampleTags.get(sampleTagIndex).getName();
                if(sampleTagIndex < selectedSampleTags.size()-1)
                    rawTagsList += ", ";
            }
        }

        final EditText sampleTagsEditText = setSamplesTagsDialog.findViewById(R.id.sampleTagsEditText);
        sampleTagsEditText.setText(rawTagsList);
        sampleTagsEditText.setFilters(new InputFilter[]{AppConstants.getSampleNameFilter()});

        Button cancelButton = setSamplesTagsDialog.findViewById(R.id.cancelButton);
        Button okButton = setSamplesTagsDialog.findViewById(R.id.okButton);

        cancelButton.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) view;
                        button.getBackground().setColorFilter(AppConstants.PRESSED_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) view;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }

                if(gestureDetector.onTouchEvent(motionEvent)) {
                    executorActivity.hideSoftKeyboard(sampleTagsEditText);
                    setSamplesTagsDialog.dismiss();
                }
                return true;
            }
        });

        okButton.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) view;
                        button.getBackground().setColorFilter(AppConstants.PRESSED_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) view;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }

                if(gestureDetector.onTouchEvent(motionEvent)) {
                    try {
                        if(sampleTagsEditText.getText().toString().contains("\"")) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_char_in_sample_name), Toast.LENGTH_SHORT).show();
                        }else {
                            executorActivity.hideSoftKeyboard(sampleTagsEditText);
                            String newSampleVolumeList = sampleTagsEditText.getText().toString();
                            // As in the edit dialog, empty text gives one tag with an empty name.
                            String[] newSampleVolumesArray = newSampleVolumeList.split(",");
                            selectedSampleTags.clear();
                            for (String volumeString : newSampleVolumesArray) {
                                selectedSampleTags.add(new SampleTag(volumeString.trim(), ""));
                            }

                            ((ExecutorActivity) getActivity()).setFragmentOptions(newSampleVolumesArray, selectedSampleName);
                            setSamplesTagsDialog.dismiss();

                            // The summary page is refreshed only when the pager shows the last
                            // page, index NUM_PAGES - 1.
                            if(mPager.getCurrentItem()==(NUM_PAGES - 1)){
                                if(numericalAnalysisStep8Fragment!=null)
                                    numericalAnalysisStep8Fragment.updateView();
                            }
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.wrong_samples_number), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });



        setSamplesTagsDialog.show();

        }

    public void endBeforeTheAnalysis(){
        // Confirmation is asked only while samples other than the current one remain. With
        // samplesNumber = 5, analyzedSamples = 3 gives 4 < 5 and the dialog opens. With
        // analyzedSamples = 4 the analysis ends at once.
        if((analyzedSamples+1)<samplesNumber){
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.numerical_analysis_end_before);
            dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    noMoreSamples();
                }
            });
            // "No" leaves the analysis running, and the dialog simply closes.
            dialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            AlertDialog messageBox = dialog.create();
            messageBox.show();
        }else{
            noMoreSamples();
        }
    }

    public int getAnalyzedSamples() {
        return analyzedSamples;
    }

    @Override
    public String getBgImageParams() {
        return bgImageParams;
    }

    @Override
    public String getBlockId() {
        return id;
    }

    public ArrayList<CalibrationSample> getCalibrationSamples() {
        // Returns the live list, so changes made by callers affect this fragment's state.
        return calibrationSamples;
    }

    /**
     * Returns the live list, so its order is the order used by the editability check in
     * editSampleData.
     */
    public ArrayList<String> getCurrentCalibrationSampleNames() {
        return currentCalibrationSampleNames;
    }

    public int getCurrentFirstTimerValue() {
        return currentFirstTimerValue;
    }

    public int getCurrentSecondTimerValue() {
        return currentSecondTimerValue;
    }

    public String getEthanolHandlingMethod() {
        return ethanolHandlingMethod;
    }

    public int getFirstTimerDuration() {
        return firstTimerDuration;
    }

    @Override
    public String getGraphicalParams() {
        return graphicalParams;
    }

    public float getIbuConstant() {
        return ibuConstant;
    }

    public int getInterruptedAndResumed() {
        return interruptedAndResumed;
    }
}
