package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.NetworkCommUtils;
import app.analysis.SampleListAdapter;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;
import app.analysis.SingleTapListener;
import app.analysis.StepResult;
import app.analysis.TextValue;
import app.analysis.TextValueList;

import app.db.MainDbDataSource;

/**
 * Must be created through the three-argument constructor before it is shown, because onCreateView
 * reads readSampleRootFragment without a null check and the no-argument constructor leaves that
 * field null.
 */
public class ReadSampleSampleListFragment extends Fragment {

    /**
     * The Root Fragment of the Read Sample Block that embeds this one
     */
    private ReadSampleRootFragment readSampleRootFragment;

    /**
     * The samples model to be represented in the view by this adapter
     */
    private TextValueList mComposerReadSampleSampleListRowsManager;

    /**
     * The Views adapter
     */
    private SampleListAdapter mAdapter = null;

    /**
     * The layout manager of the samples <code>RecyclerView</code>.
     */
    private LinearLayoutManager mLayoutManager = null;

    /**
     * The number of samples to be processed
     */
    private int samplesToProcess = 0;

    /**
     * The number of samples added
     */
    private int addedSamples = 0;
    /**
     * If true, the number of samples is not set and new samples can be added
     * at runtime with the add button
     */
    private boolean undefinedSamplesNumber = false;

    /**
     * Default data source
     */
    private MainDbDataSource datasource;

    /**
     * The names of the samples to be represented in this view
     */
    private ArrayList<String> samplesName = new ArrayList<>();
    /**
     * Passed as the first argument of the StepResult built in updateReReadSampleData. It is
     * assigned only here, so every re-read result carries spectrumTypeSample.
     */
    private String spectrumType = NetworkCommUtils.spectrumTypeSample;

    /**
     * Raw dark, reference and blank-absorbance series cached by updateReReadSampleData. All three
     * are filled together the first time they are all null, and every later re-read by this
     * fragment instance reuses them.
     */
    private ArrayList<Float> darkIntensities = null;
    private ArrayList<Float> refIntensities = null;
    private ArrayList<Float> blankAbsorbancies = null;
    /**
     * Mean of the raw dark values, written by updateReReadSampleData together with the cached
     * series and -1 until then. computeColor computes and uses its own local mean of the corrected
     * dark values instead of this field.
     */
    float darkAverageValue = -1;

    /**
     * Built with SingleTapListener in onCreateView. The dialog buttons' touch listeners tint the
     * button on every down and up event, but run their action only when this detector's
     * onTouchEvent returns true.
     */
    private GestureDetector gestureDetector;

    /**
     * The preferences object
     */
    private SharedPreferences sharedPref;

    /**
     * Board-error dialog created once in onCreateView. The receiver shows it after a failed
     * command other than spectrum, and only if it is not already showing.
     */
    private AlertDialog alert1;
    private final int ACCESS_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 1;

    /**
     * The Progress Dialog to be shown in some processing phases
     */
    private ProgressDialog progressDialog;

    /**
     * Reference to this {@link Fragment}
     */
    private Fragment fragment = null;

    /**
     * Fetched again from the root fragment each time a reading is processed, so it can be null
     * when there is no plot fragment; both places that use it check for null first.
     */
    private ReadSamplePlotFragment readSamplePlotFragment;

    /**
     * Count chosen in the add-samples dialog. The minus and plus buttons keep it between 1 and
     * maxNumberOfSamples minus addedSamples, and OK resets it to 1 so the next dialog starts from
     * one.
     */
    private int specifiedSamplesNumber = 1;

    /**
     * Requestor id attached to every command this fragment broadcasts. The receiver compares each
     * requestor extra with it, ignoring case, so answers and errors for other requestors are
     * skipped.
     */
    private String classId = "ReadSampleSampleListFragment";

    /**
     * Inflates the layout and creates the helpers and the board-error dialog, then attaches an
     * adapter over the rows model. It colors rows from the root fragment's saved color results,
     * sets up either the add button or fixed default names, and finally rebuilds names and rows
     * when a past analysis is being recovered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(
                R.layout.analysis_block_read_sample_sample_list_fragment,
                container, false);

        datasource = new MainDbDataSource(getActivity());
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        // Opens the same preference file that updateReReadSampleData reopens under its own local
        // variable; computeColor reads the dark-refresh switch from this one.
        sharedPref = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Built once and reused for every board error. The OK listener is empty because the
        // positive button of an AlertDialog dismisses the dialog by itself.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setMessage(R.string.board_error).setPositiveButton(
                R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alert1 = builder1.create();

        fragment = this;

        // Get the RecyclerView showing the samples list
        RecyclerView rvReadSampleSampleList = v.findViewById(R.id.rvReadSampleSampleList);

        // Use a LinearLayoutManager
        mLayoutManager = new LinearLayoutManager(getActivity());
        // Vertical list positioned at its first row.
        mLayoutManager
                .setOrientation(RecyclerView.VERTICAL);
        mLayoutManager
                .scrollToPosition(0);
        rvReadSampleSampleList
                .setLayoutManager(mLayoutManager);
        // Tells RecyclerView that content changes never resize the view itself, so the many
        // notifyItemInserted calls do not trigger a relayout of the parent.
        rvReadSampleSampleList.setHasFixedSize(true);
        // Set the data model
        if (mComposerReadSampleSampleListRowsManager == null) {
            // An existing model is kept, so a recreated view keeps the same rows object; onStart
            // refills it from samplesName either way.
            mComposerReadSampleSampleListRowsManager = new TextValueList();
        }
        // create the adapter
        mAdapter = new SampleListAdapter(
                getActivity(), mComposerReadSampleSampleListRowsManager
                .getEntries(), readSampleRootFragment);
        // attach adapter to RecyclerView
        rvReadSampleSampleList
                .setAdapter(mAdapter);
        // Add an item touch listener that does not intercept any touch event
        rvReadSampleSampleList
                .addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

                    // Returning false leaves every touch to the row views, so this listener has no
                    // effect on interaction.
                    @Override
                    public boolean onInterceptTouchEvent(
                            RecyclerView pRecyclerView, MotionEvent pMotionEvent) {
                        return false;
                    }

                    @Override
                    public void onTouchEvent(RecyclerView pRecyclerView,
                                             MotionEvent pMotionEvent) {

                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(
                            boolean pDisallowIntercept) {

                    }

                });

        // Each saved color result must hold at least five values. Positions 2, 3 and 4 go to
        // ColorUtils.LABToColor as L, a and b, and the resulting ARGB color is applied to the row
        // with the same index, so this list must line up with the adapter's rows.
        ArrayList<ArrayList<Float>> colorResultsList = readSampleRootFragment
                .getColorResultsList();
        for (int colorListIndex = 0; colorListIndex < colorResultsList.size(); colorListIndex++) {

            ArrayList<Float> currentRGBHSV = colorResultsList.get(colorListIndex);
            int rgbColor = androidx.core.graphics.ColorUtils.LABToColor(currentRGBHSV.get(2),
                    currentRGBHSV.get(3), currentRGBHSV.get(4));

            updateRGBColor(colorListIndex, rgbColor);
        }

        // With an open sample count the add button is shown and samples are named through dialogs.
        // With a fixed count default names are created here, unless a recovery below will supply
        // the saved names.
        if (undefinedSamplesNumber) {
            // Set the 'Add Sample' button click listener
            FloatingActionButton addButton = v.findViewById(R.id.addButton);
            addButton.setVisibility(View.VISIBLE);

            addButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Once addedSamples reaches maxNumberOfSamples no dialog opens and only the
                    // limit toast appears.
                    if (addedSamples < AppConstants.maxNumberOfSamples) {
                        // Create a Dialog for the creation of the sample to be added
                        final Dialog dialog = new Dialog(getActivity());
                        dialog.getWindow().setBackgroundDrawableResource(
                                R.color.grey_white_1000);
                        dialog.setContentView(R.layout.add_samples_dialog);
                        // Not cancelable, so the dialog closes only through Cancel or OK.
                        dialog.setCancelable(false);
                        final TextView samplesNumberEditText = dialog
                                .findViewById(R.id.samplesNumberEditText);
                        final Button plusButton = dialog
                                .findViewById(R.id.plusButton);
                        final Button minusButton = dialog
                                .findViewById(R.id.minusButton);
                        Button cancelButton = dialog
                                .findViewById(R.id.cancelButton);
                        Button okButton = dialog
                                .findViewById(R.id.okButton);

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        minusButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Lower bound 1: at 1 a press changes nothing.
                                if (specifiedSamplesNumber > 1) {
                                    specifiedSamplesNumber--;
                                    samplesNumberEditText.setText("" + specifiedSamplesNumber);
                                }
                            }
                        });

                        plusButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The upper bound includes samples already added. With
                                // addedSamples 3 and specifiedSamplesNumber 2, a press raises the
                                // count to 3 only if 5 is below maxNumberOfSamples; otherwise the
                                // limit toast is shown.
                                if (specifiedSamplesNumber + addedSamples < AppConstants.maxNumberOfSamples) {
                                    specifiedSamplesNumber++;
                                    samplesNumberEditText.setText("" + specifiedSamplesNumber);
                                } else {
                                    Toast.makeText(getActivity(),
                                        getResources().getString(
                                                R.string.more_than_max_number_of_samples_specified,
                                                AppConstants.maxNumberOfSamples),
                                        Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((ExecutorActivity) getActivity())
                                        .hideSoftKeyboard(samplesNumberEditText);
                                // Starts the chain of naming dialogs with createdSamples 0;
                                // addSample reopens itself for each further sample. The count is
                                // reset before the dismiss so the next add dialog starts at 1.
                                addSample(specifiedSamplesNumber, 0);
                                specifiedSamplesNumber = 1;
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(
                                        R.string.more_than_max_number_of_samples_specified,
                                        AppConstants.maxNumberOfSamples),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (!readSampleRootFragment.isRecoverFromPastAnalysis()) {
            // Create one name (used as nickname) for each sample; a recovered analysis gets the
            // saved names below instead.
            for (int samplesIndex = 0; samplesIndex < samplesToProcess; samplesIndex++) {
                // A default name is the sample string, a space and the 1-based index, so the third
                // sample gets index 3. Each name gets a null tag slot in the root fragment, which
                // keeps tags index-aligned with samplesName.
                samplesName.add(getActivity().getResources().getString(
                        R.string.sample)
                        + " " + (samplesIndex + 1));
                readSampleRootFragment.getTags().add(null);
                FileLogger.debug(TAG, "TEST_SAMPLES_NAMES 1: adding " + getActivity().getResources().getString(
                        R.string.sample)
                        + " " + (samplesIndex + 1));
            }
        }

        // Runs after the branch above, so with a fixed count samplesName is filled only from the
        // saved names. The recovery flag is reset last, so a later view creation builds names
        // normally.
        if (readSampleRootFragment.isRecoverFromPastAnalysis()) {
            // createdSamples 0 means saved names 1 to samplesToProcess are taken from the root
            // fragment's list.
            recreateSamplesOnAnalysisRecover(samplesToProcess, 0, readSampleRootFragment.getSampleNamesList());
            setDeltaRefInSamplesList(readSampleRootFragment.getRefForDeltaEForAllSamples());
            readSampleRootFragment.resetRecoverFromPastAnalysis();
        }

        return v;
    }

    /**
     * Returns the live list itself. updateReReadSampleData looks names up in it with the root
     * fragment's re-reading index, so any change to the list shifts that mapping.
     */
    public ArrayList<String> getSamplesName() {
        return samplesName;
    }

    private static final String TAG = "ReadSampleSampleListFrg";

    /**
     * Opens one naming dialog for sample createdSamples + 1 of numberOfSamplesToBeCreated. OK
     * stores the typed or default name and, while samples remain, calls addSample again with
     * createdSamples + 1, so a request for 3 opens dialogs 1 of 3, 2 of 3 and 3 of 3 in turn.
     * OK-all fills every remaining sample with default names in one step.
     */
    public void addSample(final int numberOfSamplesToBeCreated, final int createdSamples) {

        // Create a Dialog for the creation of the sample to be added
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.add_sample_dialog);

        TextView descrTextView = dialog.findViewById(R.id.titleTextView);
        // The title shows the position and the total, for example 2 and 3 for the second of three
        // samples.
        descrTextView.setText(getResources().getString(R.string.add_sample,
                createdSamples + 1,
                numberOfSamplesToBeCreated));

        final AutoCompleteTextView etSampleName = dialog
                .findViewById(R.id.sampleNameEditText);
        etSampleName.setFilters(new InputFilter[]{
                AppConstants.createInputFilter()});
        // Suggestions come from the shared AppConstants.sampleNames list. Both confirm paths add
        // the default names they create to it, so those names are offered in later dialogs.
        String[] sampleNameSuggestionsArray = AppConstants.sampleNames
                .toArray(new String[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.autocomplete_sample_names,
                sampleNameSuggestionsArray);
        etSampleName.setAdapter(adapter);

        dialog.setCancelable(false);

        // Put a suggestion on sample name
        etSampleName.setText(getActivity().getResources().getString(
                R.string.sample)
                + " "
                + (mComposerReadSampleSampleListRowsManager.getEntries()
                .size() + 1));

        // The suggested name uses the number of displayed rows plus one, while an empty field
        // later falls back to a name built from addedSamples plus one.
        final Button cancelButton = dialog
                .findViewById(R.id.cancelButton);
        Button okButton = dialog.findViewById(R.id.okButton);
        Button okAllButton = dialog.findViewById(R.id.okAllButton);
        // Hidden when fewer than two samples were requested in total. It stays visible on the last
        // dialog of a longer chain, where it adds only that one remaining sample.
        if (numberOfSamplesToBeCreated < 2) {
            okAllButton.setVisibility(View.GONE);
        }

        // Touch listeners are used instead of click listeners. Every down event tints the button,
        // up or cancel clears the tint, and the action runs only when the gesture detector accepts
        // the event. Returning true consumes all events, so no click handling happens.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(
                                AppConstants.pressedColor,
                                PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                // Cancel closes only the current dialog; samples confirmed earlier in the chain
                // stay added and saved.
                if (gestureDetector.onTouchEvent(event)) {
                    ((ExecutorActivity) getActivity())
                            .hideSoftKeyboard(cancelButton);
                    if (dialog.isShowing()) {
                        // A failure while dismissing is only logged and does not stop the touch
                        // handling.
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.error(TAG, "Error showing Dialog");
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
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(
                                AppConstants.pressedColor,
                                PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    // A name with a double quote is rejected with a toast, and the dialog stays
                    // open for correction.
                    if (etSampleName.getText().toString().contains("\"")) {
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(
                                        R.string.invalid_char_in_sample_name),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // The duplicate check runs only for non-empty names and compares exactly
                        // against samplesName, so case matters. An empty name skips the check and
                        // falls through to the default name.
                        if (!etSampleName.getText().toString()
                                .equals("")
                                && samplesName
                                .indexOf(etSampleName.getText()
                                        .toString()) != -1) {
                            // The entered name is already used:
                            // it is not valid and an error message
                            // is shown
                            Toast.makeText(
                                    getActivity(),
                                    getResources()
                                            .getString(
                                                    R.string.sample_name_already_used),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Empty input gets the default name built from addedSamples + 1, which
                            // is not checked against samplesName.
                            if (etSampleName.getText().toString()
                                    .equals("")) {
                                mComposerReadSampleSampleListRowsManager
                                        .addEntry(new TextValue(
                                                getActivity()
                                                        .getResources()
                                                        .getString(
                                                                R.string.sample)
                                                        + " "
                                                        + (addedSamples + 1)));

                                samplesName
                                        .add(getActivity()
                                                .getResources()
                                                .getString(
                                                        R.string.sample)
                                                + " "
                                                + (addedSamples + 1));
                                FileLogger.debug(TAG, "TEST_SAMPLES_NAMES 2: adding " + getActivity()
                                    .getResources()
                                    .getString(
                                            R.string.sample)
                                    + " "
                                    + (addedSamples + 1));

                                // The default name joins the shared suggestions only if it is not
                                // already there, so repeated names are not listed twice.
                                if (!AppConstants.sampleNames
                                        .contains(getActivity()
                                                .getResources()
                                                .getString(
                                                        R.string.sample)
                                                + " "
                                                + (addedSamples + 1))) {
                                    AppConstants.sampleNames
                                            .add(getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.sample)
                                                    + " "
                                                    + (addedSamples + 1));
                                }

                                // A null tag slot is added for every new sample so tag indices
                                // keep matching sample indices.
                                readSampleRootFragment.getTags().add(null);
                            } else {

                                // Use the name entered by the user
                                mComposerReadSampleSampleListRowsManager
                                        .addEntry(new TextValue(
                                                etSampleName
                                                        .getText()
                                                        .toString()));
                                // A typed name is stored in the rows and in samplesName but not
                                // added to the shared suggestions; only default names are.
                                samplesName.add(etSampleName.getText()
                                        .toString());
                                FileLogger.debug(TAG, "TEST_SAMPLES_NAMES 3: adding " + etSampleName.getText()
                                    .toString());

                                readSampleRootFragment.getTags().add(
                                        null);
                            }

                            // Reports the insertion at the last adapter position, which matches
                            // the entry that addEntry just appended to the list the adapter was
                            // built on.
                            mAdapter.notifyItemInserted(
                                    mAdapter.getItemCount() - 1);

                            // Raised only after the name is stored, so the next default name gets
                            // the next number.
                            ++addedSamples;

                            // State is saved after every single sample, so a chain ended with
                            // Cancel keeps the samples already confirmed.
                            readSampleRootFragment.saveState();

                            // The read-sample fragment's count follows addedSamples. When that
                            // fragment is not available only a debug line is written and its count
                            // is not updated.
                            ReadSampleFragment readSampleFragment = readSampleRootFragment
                                    .getReadSampleFragment();
                            if (readSampleFragment != null) {
                                readSampleFragment
                                        .setSamplesToProcess(addedSamples);
                                readSampleFragment
                                        .updateDescriptionTextView();
                            } else {
                                FileLogger.debug(TAG,
                                        "Error updating number of samples to be processed.");
                            }

                            // With 3 requested, the dialog for createdSamples 0 opens the next
                            // with 1, which opens the next with 2. At 2 the test 3 < 3 fails, so
                            // the keyboard is hidden instead.
                            if (createdSamples + 1 < numberOfSamplesToBeCreated) {
                                addSample(numberOfSamplesToBeCreated,
                                        createdSamples + 1);
                            } else {
                                ((ExecutorActivity) getActivity())
                                        .hideSoftKeyboard(cancelButton);
                            }
                        }

                        // Reached after both the duplicate-name toast and a successful add. A
                        // duplicate name therefore closes the dialog and ends the chain, and only
                        // the double-quote case keeps it open. After a successful add, the next
                        // dialog is already open when this one closes.
                        if (dialog.isShowing()) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FileLogger.error(TAG, "Error showing Dialog");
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
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(
                                AppConstants.pressedColor,
                                PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    ((ExecutorActivity) getActivity())
                            .hideSoftKeyboard(cancelButton);
                    // On the dialog for sample 2 of 4 (createdSamples 1) the indices run from 2 to
                    // 4, so three default-named samples are added. Any name typed into this dialog
                    // is not used.
                    for (int samplesIndex = createdSamples + 1; samplesIndex <= numberOfSamplesToBeCreated; samplesIndex++) {

                        // Use the default name
                        mComposerReadSampleSampleListRowsManager
                                .addEntry(new TextValue(getActivity()
                                        .getResources()
                                        .getString(R.string.sample)
                                        + " "
                                        + (addedSamples + 1)));

                        samplesName.add(getActivity().getResources()
                                .getString(R.string.sample)
                                + " "
                                + (addedSamples + 1));
                        FileLogger.debug(TAG, "TEST_SAMPLES_NAMES 4: adding " + getActivity().getResources()
                            .getString(R.string.sample)
                            + " "
                            + (addedSamples + 1));

                        if (!AppConstants.sampleNames
                                .contains(getActivity()
                                        .getResources()
                                        .getString(R.string.sample)
                                        + " "
                                        + (addedSamples + 1))) {
                            AppConstants.sampleNames
                                    .add(getActivity()
                                            .getResources()
                                            .getString(
                                                    R.string.sample)
                                            + " "
                                            + (addedSamples + 1));
                        }

                        // Keeps the tag list aligned with the new sample.
                        readSampleRootFragment.getTags().add(null);

                        mAdapter.notifyItemInserted(mAdapter
                                .getItemCount() - 1);

                        // Advances the number used for the next default name in this loop.
                        ++addedSamples;

                        ReadSampleFragment readSampleFragment = readSampleRootFragment
                                .getReadSampleFragment();
                        if (readSampleFragment != null) {
                            readSampleFragment
                                    .setSamplesToProcess(addedSamples);
                            readSampleFragment
                                    .updateDescriptionTextView();
                        } else {
                            FileLogger.debug(TAG,
                                    "Error updating number of samples to be processed.");
                        }
                    }

                    // Saved once after the loop, unlike OK, which saves after each sample.
                    readSampleRootFragment.saveState();

                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FileLogger.error(TAG, "Error showing Dialog");
                        }
                    }
                }
                return true;
            }
        });

        // A failure to show the dialog is only logged, and no sample is added in that case.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.error(TAG, "Error showing AlertDialog.");
        }
    }

    /**
     * Keeps the counters in step with a row removed elsewhere. The name at index is removed and
     * samplesToProcess is always lowered, but addedSamples is lowered only in the open-count mode.
     * The rows model is changed by updateDataSetToDeleteSample, and the root fragment's tags are
     * not changed here.
     */
    public void deletedSample(int index) {

        if (undefinedSamplesNumber) {
            addedSamples--;
        }
        samplesName.remove(index);
        samplesToProcess--;
    }

    /**
     * Unregisters the re-read receiver so it cannot outlive the fragment while a reading request
     * is still pending.
     */
    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mMessageSentToBroker);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds the displayed rows from samplesName, which survives onStop clearing them. With a
     * fixed count, all samplesToProcess names are added again one by one, each reported as an
     * insertion. With an open count, rows are added again only when addedSamples exceeds the
     * current row count, which holds after onStop has emptied them.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!undefinedSamplesNumber) {
            mComposerReadSampleSampleListRowsManager.clearEntries();
            mAdapter.notifyDataSetChanged();
            // samplesName must hold at least samplesToProcess names, or get throws; deletedSample
            // lowers both together.
            for (int notesIndex = 0; notesIndex < samplesToProcess; notesIndex++) {
                mComposerReadSampleSampleListRowsManager
                        .addEntry(new TextValue(samplesName.get(notesIndex)));
                mAdapter.notifyItemInserted(mAdapter
                        .getItemCount() - 1);
            }
        } else {
            // Update the view with the current number of added samples (if there is a difference between the number of
            // samples inserted and the number of samples in the view)
            if (addedSamples > mComposerReadSampleSampleListRowsManager
                    .getEntries().size()) {
                // Adds every name from index 0, so the rows must be empty here to avoid repeated
                // entries; onStop leaves them empty.
                for (int notesIndex = 0; notesIndex < addedSamples; notesIndex++) {
                    mComposerReadSampleSampleListRowsManager
                            .addEntry(new TextValue(samplesName.get(notesIndex)));
                    mAdapter.notifyItemInserted(mAdapter
                            .getItemCount() - 1);
                }
            }
        }
    }

    /**
     * Empties the rows and tells the adapter, so onStart can rebuild them from samplesName without
     * duplicating entries.
     */
    @Override
    public void onStop() {
        super.onStop();

        mComposerReadSampleSampleListRowsManager.clearEntries();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws rows after sample identifiers change, with no change to the rows model.
     */
    public void updateDataSetAfterSampleIdSet() {
        mAdapter.refresh();
    }

    /**
     * Removes the row at position and hands the list to the adapter again. It pairs with
     * deletedSample, which updates names and counters.
     */
    public void updateDataSetToDeleteSample(int position) {
        mComposerReadSampleSampleListRowsManager.getEntries().remove(position);
        mAdapter.setSamples(mComposerReadSampleSampleListRowsManager
                .getEntries());
    }

    /**
     * Changes only the displayed text of the row. samplesName keeps the old name unless the caller
     * also updates it.
     */
    public void updateDataSetToRenameSample(int position, String newSampleName) {
        mComposerReadSampleSampleListRowsManager.getEntries().get(position)
                .setText(newSampleName);
        mAdapter.setSamples(mComposerReadSampleSampleListRowsManager
                .getEntries());
    }

    /**
     * @return the mAdapter
     */
    public SampleListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Colors a row by position through the adapter; onCreateView calls it once for each saved
     * color result.
     */
    public void updateRGBColor(int colorRowIndex, int rgbColor) {
        mAdapter.setRowColor(colorRowIndex, rgbColor);
    }

    /**
     * Leaves readSampleRootFragment null and the sample count 0, so an instance made this way
     * cannot run onCreateView.
     */
    public ReadSampleSampleListFragment() {
    }

    /**
     * Stores the sample count, the open-count flag and the owning root fragment. onCreateView
     * reads all three, so they must be set before the fragment is shown.
     */
    @SuppressLint("ValidFragment")

    public ReadSampleSampleListFragment(int samplesToProcess,
                                        boolean undefinedSamplesNumber, ReadSampleRootFragment readSampleRootFragment) {
        this.samplesToProcess = samplesToProcess;
        this.undefinedSamplesNumber = undefinedSamplesNumber;
        this.readSampleRootFragment = readSampleRootFragment;
    }

    /**
     * Broadcasts the spectrum command with no parameters, tagged with classId so the receiver
     * later accepts only the answer to this request.
     */
    private void sendShootMessage() {

        NetworkCommUtils.broadcastNewCommand(getActivity(),
                "spectrum",
                null, null, classId);
    }

    /**
     * onPreExecute shows a wait dialog that cannot be cancelled, on the UI thread, and
     * doInBackground sends the command on a worker thread. onPostExecute does nothing because the
     * receiver closes the dialog when the answer or an error arrives.
     */
    private class SendShootMessageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(getActivity(),
                    R.style.Theme_CustomProgressDialog);
            progressDialog.setMessage(getActivity().getString(
                    R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            // Not shown while the activity is finishing, since a dialog cannot attach to a window
            // that is going away.
            if (!getActivity().isFinishing() && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            sendShootMessage();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Rebuilds names and rows from saved names without any dialog. Indices run from createdSamples
     * + 1 to numberOfSamplesToBeCreated, and each reads name index - 1, so arguments 3 and 0 take
     * names 0, 1 and 2; sampleNamesList must hold that many. No adapter notification or tag slot
     * is added here.
     */
    public void recreateSamplesOnAnalysisRecover(final int numberOfSamplesToBeCreated, final int createdSamples, ArrayList<String> sampleNamesList) {
        // Created lazily because this can be reached before or without the model set up in
        // onCreateView.
        if (mComposerReadSampleSampleListRowsManager == null) {
            mComposerReadSampleSampleListRowsManager = new TextValueList();
        }
        for (int samplesIndex = createdSamples + 1; samplesIndex <= numberOfSamplesToBeCreated; samplesIndex++) {

            // Use the saved name
            mComposerReadSampleSampleListRowsManager
                    .addEntry(new TextValue(sampleNamesList.get(samplesIndex - 1)));

            samplesName.add(sampleNamesList.get(samplesIndex - 1));
            FileLogger.debug(TAG, "TEST_SAMPLES_NAMES 5: adding " + sampleNamesList.get(samplesIndex - 1));

            // addedSamples counts the recovered samples, so the open-count mode keeps numbering
            // and limits from there.
            ++addedSamples;

            ReadSampleFragment readSampleFragment = readSampleRootFragment
                    .getReadSampleFragment();
            if (readSampleFragment != null) {
                readSampleFragment
                        .setSamplesToProcess(addedSamples);
                readSampleFragment
                        .updateDescriptionTextView();
            } else {
                FileLogger.debug(TAG,
                        "Error updating number of samples to be processed.");
            }
        }

        // The reference for delta values is passed on only when the root fragment has one.
        SampleRecord deltaRef = readSampleRootFragment.getRefForDeltaEForAllSamples();
        if (deltaRef != null) {
            setDeltaRefInSamplesList(deltaRef);
        }
    }

    /**
     * Starts a re-read. The receiver is registered before the task sends the command, so the
     * answer cannot arrive unheard. The root fragment's re-reading index must already be set, or
     * the receiver ignores the answer.
     */
    public void reReadSample() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageSentToBroker, new IntentFilter("MESSAGE_DELIVERED"));
        new SendShootMessageTask().execute();
    }

    public void setDeltaRefInSamplesList(SampleRecord deltaRef) {
    }

    /**
     * Receives the responses to the commands sent to the board
     */

    private BroadcastReceiver mMessageSentToBroker = new BroadcastReceiver() {

        // Does nothing while no sample is being re-read (index -1). Three message kinds are
        // handled, each only when its requestor extra equals classId: a spectrum answer, a board
        // error and a communication error.
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            if (readSampleRootFragment.getReReadingSampleIndex() != -1) {
                String typeOfMessageReceived = pIntent.getStringExtra("MESSAGE_TYPE_DELIVERED");
                // getStringExtra returns null for a missing extra, so every delivered message must
                // carry MESSAGE_TYPE_DELIVERED and the requestor extra of its kind.
                if (typeOfMessageReceived.equalsIgnoreCase("spectrum")) {

                    // The sample data was read
                    if (pIntent.getStringExtra("MESSAGE_TYPE_DELIVERED_REQUESTOR").equalsIgnoreCase(classId)) {

                        // Broadcasts RESET_LAST_ANSWER_TO_COMMAND as soon as the answer is
                        // accepted, before the reading is processed.
                        Intent dataDeliveredFromOpiBroker = new Intent("RESET_LAST_ANSWER_TO_COMMAND");
                        LocalBroadcastManager.getInstance(pContext)
                                .sendBroadcast(dataDeliveredFromOpiBroker);

                        FileLogger.debug(TAG,
                                "readSampleRootFragment.getReReadingSampleIndex() = "
                                        + readSampleRootFragment.getReReadingSampleIndex());
                        FileLogger.debug(TAG, "Re-read sample data received");

                        String readings = null;
                        // In demo mode the board reply is replaced by one entry chosen at random
                        // from AppConstants.sampleReadValues.
                        if (!AppConstants.demoMode) {
                            // Retrieve the read values
                            readings = pIntent.getStringExtra("READ_VALUES");
                        } else {
                            // Get a random read value
                            int randomReadingIndex = new Random().nextInt(AppConstants.sampleReadValues.length);
                            readings = AppConstants.sampleReadValues[randomReadingIndex];
                        }

                        readSamplePlotFragment = readSampleRootFragment
                                .getReadSamplePlotFragment();
                        // The plot gets the reading before any processing, so it updates even if
                        // later steps fail.
                        if (readSamplePlotFragment != null) {
                            readSamplePlotFragment.setCurrentSpectrumValues(pContext, readings);
                        }

                        // progressDialog is created in the task's onPreExecute; any failure while
                        // dismissing it is only logged.
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                        }

                        // Runs on the main thread, since LocalBroadcastManager delivers there, and
                        // it unregisters this receiver before any processing.
                        updateReReadSampleData(readings);
                    }
                } else if (typeOfMessageReceived.equalsIgnoreCase("MESSAGE_TYPE_ERROR")) {

                    if (pIntent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {

                        if (pIntent.getStringExtra("MESSAGE_TYPE_ERROR_COMMAND")
                                .equalsIgnoreCase("spectrum")) {
                            // The board could not get a spectrum: send the message again
                            FileLogger.error(TAG,
                                    "The board could not get a spectrum. Sending the message again.");
                            // A failed spectrum command is sent again at once with the same
                            // arguments, and the wait dialog stays open meanwhile.
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum",
                                    null, null, classId);
                        } else {
                            // Any other failed command closes the wait dialog and shows the
                            // board-error dialog unless it is already showing.
                            try {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                            }

                            if (alert1 != null && !alert1.isShowing()) {
                                alert1.show();
                            }
                        }
                    }
                } else if (typeOfMessageReceived.equalsIgnoreCase("COMMUNICATION_ERROR")) {

                    // A communication error occurred: check whether it concerns this fragment
                    if (pIntent.getStringExtra("COMMUNICATION_ERROR_COMMAND_REQUESTOR").equalsIgnoreCase(classId)) {

                        String commandWithCommunicationErrors = pIntent.getStringExtra("COMMUNICATION_ERROR_COMMAND");
                        if (commandWithCommunicationErrors.equalsIgnoreCase("led_management_on")) {
                            // LEDs could not be set on: send the message again
                            FileLogger.error(TAG,
                                    "The board could not turn the LEDs on. Sending the message again.");
                            // Turn all LEDs on
                            for (int ledIndex = 0; ledIndex < AppConstants.ledCount; ledIndex++) {
                                // Sends one led_management_on command per LED index from 0 to
                                // ledCount - 1, with the index as parameter_id, so ledCount 3
                                // sends indices 0, 1 and 2.
                                HashMap<String, String> parameters = new HashMap<>();
                                parameters.put("parameter_id", ledIndex + "");
                                NetworkCommUtils.broadcastNewCommand(getActivity(), "led_management_on",
                                        parameters, null, classId);
                            }
                        } else if (commandWithCommunicationErrors.equalsIgnoreCase("spectrum")) {
                            // The spectrum could not be read: send the message again
                            FileLogger.error(TAG,
                                    "The board could not turn the LEDs on. Sending the message again.");
                            // A spectrum command with a communication error is resent unchanged,
                            // and the wait dialog stays open.
                            NetworkCommUtils.broadcastNewCommand(getActivity(), "spectrum",
                                    null, null, classId);
                        } else {
                            try {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                FileLogger.error(TAG, "An error occurred in dismissing the dialog.");
                            }

                            // The static flag lets only one communication-error dialog show at a
                            // time across the app. Any dismissal of the dialog clears it again.
                            if (!AppConstants.communicationErrorShown) {
                                AppConstants.communicationErrorShown = true;
                                // A new dialog is built for each such error. This local alert1 is
                                // separate from the board-error field of the same name.
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                                builder1.setMessage(R.string.communication_error).setPositiveButton(R.string.dialog_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppConstants.communicationErrorShown = false;
                                            }
                                        });
                                AlertDialog alert1 = builder1.create();
                                alert1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        AppConstants.communicationErrorShown = false;
                                    }
                                });
                                alert1.show();
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Step results found by computeColor. Once dark is set the scan is skipped on later calls, so
     * ref and blank keep the values found in the first scan.
     */
    StepResult dark = null, ref = null, blank = null;

    /**
     * Turns one reading into color values. The dark, reference and optional blank step results are
     * parsed and passed through computeCorrection, whose element 1 holds corrected intensities.
     * Each point's absorbance is log10(i0 / i1) minus the blank absorbance. Without a blank step
     * result it returns null; otherwise it returns the calculateColorResults list with two
     * computeLabValues values appended.
     */
    private ArrayList<Float> computeColor(String readings) {
        // Get the dark, reference and blank spectra

        ArrayList<StepResult> stepResults = ((ExecutorActivity) getActivity())
                .getStepResults();

        // Later step results of the same kind overwrite earlier ones, so the last dark, reference
        // and blank in the list are kept.
        if (dark == null) {
            for (int stepResultIndex = 0; stepResultIndex < stepResults
                    .size(); stepResultIndex++) {
                StepResult currentStepResult = stepResults
                        .get(stepResultIndex);
                String currentResultType = currentStepResult.getX();
                String currentSpectrumValues = currentStepResult
                        .getReadValues();

                if (currentResultType.equals(NetworkCommUtils.spectrumTypeDark)) {
                    FileLogger.debug(TAG, "**************************************\n" +
                            "Spectrum DARK: (" + currentResultType + ") values: " + currentSpectrumValues +
                            "\n**************************************");
                    dark = currentStepResult;
                } else if (currentResultType.equals(NetworkCommUtils.spectrumTypeRef)) {
                    FileLogger.debug(TAG, "**************************************\n" +
                            "Spectrum REF: (" + currentResultType + ") values: " + currentSpectrumValues +
                            "\n**************************************");
                    ref = currentStepResult;
                } else if (currentResultType
                        .equals(NetworkCommUtils.spectrumTypeBlank)) {
                    FileLogger.debug(TAG, "**************************************\n" +
                            "Spectrum BLANK: (" + currentResultType + ") values: " + currentSpectrumValues +
                            "\n**************************************");
                    blank = currentStepResult;
                }
            }
        }

        // Get the dark spectrum
        String[] darkSpectrumStrings = dark.getReadValues().split(",");
        ArrayList<Float> darkRawValues = new ArrayList<>();
        float darkMaxValue = 0;
        for (String darkSpectrumString : darkSpectrumStrings) {
            darkRawValues.add(Float.parseFloat(darkSpectrumString));
            if (Float.parseFloat(darkSpectrumString) > darkMaxValue) {
                darkMaxValue = Float.parseFloat(darkSpectrumString);
            }
        }
        // computeCorrection takes the device wavelengths and the raw values; only its element 1,
        // the corrected intensities, is used here.
        ArrayList<Float>[] processedDarkSpectrum = AppConstants
                .computeCorrection(AppConstants
                        .getLambdas(getActivity()), darkRawValues);
        ArrayList<Float> processedDarkIntensities = processedDarkSpectrum[1];
        float dkSum = 0;

        for (int dkValuesIndex = 0; dkValuesIndex < processedDarkIntensities
                .size(); dkValuesIndex++) {
            dkSum += processedDarkIntensities.get(dkValuesIndex);
        }

        // Mean of the corrected dark intensities, so 98, 100 and 102 give 100. This local value is
        // used below, not the field of the same name.
        float darkAverageValue = dkSum / processedDarkIntensities.size();

        // Get the reference spectrum
        String[] refSpectrumStrings = ref.getReadValues().split(",");
        ArrayList<Float> refRawValues = new ArrayList<>();
        float maxValue = 0;
        for (String refSpectrumString : refSpectrumStrings) {
            refRawValues.add(Float.parseFloat(refSpectrumString));
            if (Float.parseFloat(refSpectrumString) > maxValue) {
                maxValue = Float.parseFloat(refSpectrumString);
            }
        }
        ArrayList<Float>[] processedRefSpectrum = AppConstants
                .computeCorrection(AppConstants
                        .getLambdas(getActivity()), refRawValues);
        ArrayList<Float> processedRefIntensities = processedRefSpectrum[1];

        // Stays empty when there is no blank, and only the blank branch reads these lists.
        ArrayList<Float> processedBlankIntensities = new ArrayList<>();
        ArrayList<Float> blankAbsorbancies = new ArrayList<>();
        if (blank != null) {
            // Get the blank spectrum
            String[] blankSpectrumStrings = blank.getReadValues().split(",");
            ArrayList<Float> blankRawValues = new ArrayList<>();
            maxValue = 0;
            for (String blankSpectrumString : blankSpectrumStrings) {
                blankRawValues.add(Float.parseFloat(blankSpectrumString));
                if (Float.parseFloat(blankSpectrumString) > maxValue) {
                    maxValue = Float.parseFloat(blankSpectrumString);
                }
            }
            ArrayList<Float>[] processedBlankSpectrum = AppConstants
                    .computeCorrection(AppConstants
                            .getLambdas(getActivity()), blankRawValues);
            processedBlankIntensities = processedBlankSpectrum[1];

            // Compute blank absorbances
            for (int valuesIndex = 0; valuesIndex < processedDarkIntensities
                    .size(); valuesIndex++) {
                float i0, i1;
                // The dark-refresh preference selects point-by-point dark subtraction; otherwise
                // the dark mean is subtracted from every point. With ref 1100, blank 200 and dark
                // mean 100, i0 is 1000, i1 is 100 and the blank absorbance is log10(10) = 1.
                if (sharedPref
                        .getBoolean(
                                getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                                AppConstants.defaultDarkRefresh)) {
                    i0 = processedRefIntensities.get(valuesIndex) - processedDarkIntensities.get(valuesIndex);
                    i1 = processedBlankIntensities.get(valuesIndex) - processedDarkIntensities.get(valuesIndex);
                } else {
                    i0 = processedRefIntensities.get(valuesIndex) - darkAverageValue;
                    i1 = processedBlankIntensities.get(valuesIndex) - darkAverageValue;
                }

                // A non-positive i0 or i1 gives 0 instead of a logarithm of a non-positive ratio.
                blankAbsorbancies
                        .add((i0 > 0 && i1 > 0) ? (float) Math
                                .log10(i0
                                        / i1)
                                : 0);
            }
        }

        // Compute the absorbances
        String[] spectrumStrings = readings.split(",");
        // readings must be a comma-separated list of floats, or parseFloat throws.
        ArrayList<Float> rawValues = new ArrayList<>();
        for (String spectrumString : spectrumStrings) {
            rawValues.add(Float.parseFloat(spectrumString));
        }

        // If BLANKS were not inserted, the procedure stops here
        // Otherwise, go on with the computation
        ArrayList<Float>[] spectrum = AppConstants
                .computeCorrection(AppConstants
                                .getLambdas(getActivity()),
                        rawValues);

        ArrayList<Float> processedIntensities = spectrum[1];

        // Without a blank the corrected sample spectrum is computed but not used, and null is
        // returned.
        if (blank != null) {
            ArrayList<Float> absorbances = new ArrayList<>();
            float maxAbsorbanceValue = 0;
            float minAbsorbanceValue = 0;

            for (int valuesIndex = 0; valuesIndex < processedIntensities
                    .size(); valuesIndex++) {
                // Compute the absorbances
                // A=log(i0/i) where i0 is the reference intensity
                float i0, i1;

                if (sharedPref
                        .getBoolean(
                                getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                                AppConstants.defaultDarkRefresh)) {
                    i0 = processedRefIntensities.get(valuesIndex) - processedDarkIntensities.get(valuesIndex);
                    i1 = processedIntensities.get(valuesIndex) - processedDarkIntensities.get(valuesIndex);
                } else {
                    i0 = processedRefIntensities.get(valuesIndex) - darkAverageValue;
                    i1 = processedIntensities.get(valuesIndex) - darkAverageValue;
                }

                // With i0 1000 and i1 50, log10(20) is about 1.301; with a blank absorbance of 1
                // at that point the stored value is about 0.301.
                float currentAbsorbance = (i0 > 0 && i1 > 0) ? (float) Math.log10(i0 / i1) : 0;
                // The blank is subtracted only when both intensities were positive, so the 0
                // fallback stays 0.
                if (blank != null && i0 > 0 && i1 > 0) {
                    currentAbsorbance = currentAbsorbance - blankAbsorbancies.get(valuesIndex);
                }

                // Update min and max values (to overcome infinite absorbance values)
                if (currentAbsorbance > maxAbsorbanceValue && currentAbsorbance != Float.POSITIVE_INFINITY && currentAbsorbance != Float.NEGATIVE_INFINITY) {
                    maxAbsorbanceValue = currentAbsorbance;
                }
                if (currentAbsorbance < minAbsorbanceValue && currentAbsorbance != Float.POSITIVE_INFINITY && currentAbsorbance != Float.NEGATIVE_INFINITY) {
                    minAbsorbanceValue = currentAbsorbance;
                }

                // An infinite value is replaced by the largest or smallest finite absorbance seen
                // at earlier points. Both start at 0, so an infinity at the first point becomes 0.
                currentAbsorbance = (currentAbsorbance == Float.POSITIVE_INFINITY ? maxAbsorbanceValue : currentAbsorbance);
                currentAbsorbance = (currentAbsorbance == Float.NEGATIVE_INFINITY ? minAbsorbanceValue : currentAbsorbance);

                absorbances.add(currentAbsorbance);
            }

            // The color matrix is computed from the absorbances, the root fragment's optical path
            // and the wavelengths, and calculateColorResults is given an empty list as its second
            // argument.
            ArrayList<Float> rgba = AppConstants.calculateColorResults(AppConstants.computeColorMatrix(getActivity(),
                    absorbances, readSampleRootFragment.getOpticalPathValue(),
                    AppConstants.getLambdas(getActivity())), new ArrayList<>());

            float[] chromaticity = AppConstants.computeLabValues(getActivity(), absorbances,
                    readSampleRootFragment.getOpticalPathValue(),
                    AppConstants.getLambdas(getActivity()));

            // Elements 0 and 1 of the computeLabValues result are appended after the color
            // results.
            rgba.add(chromaticity[0]);
            rgba.add(chromaticity[1]);

            return rgba;
        }
        return null;
    }

    /**
     * Process the spectrum of the re-read sample: save the debug files, compute
     * the absorbances and the color and pass the result to the root fragment.
     *
     * @param readings          The spectrum values
     */
    public void updateReReadSampleData(String readings) {

        // The receiver is unregistered first, so any reading ends the re-read session whatever
        // happens below; reReadSample registers it again for the next one.
        FileLogger.error(TAG, "UNREGISTERED receiver");
        // Unregister the "data ready from board" receiver
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mMessageSentToBroker);

        FileLogger.debug(TAG, "Analysis of re-read sample ended");

        // Create the new record for this type of data
        if (!"".equals(readings)) {

            // A reading with exactly one comma is treated as a single number with a decimal comma,
            // so "12,5" becomes "12.5". Readings with more values are left as they are.
            if (readings.split(",").length == 2) {
                readings = readings.split(",")[0] + "."
                        + readings.split(",")[1];
            }

            // The re-reading index selects both the name and the tag list, so samplesName and the
            // root fragment's tags must stay index-aligned, and the index must be within
            // samplesName.
            String sampleName = getSamplesName().get(readSampleRootFragment.getReReadingSampleIndex());

            FileLogger.debug(TAG, "getOutputAnalysisData: sampleName = " + sampleName);

            ArrayList<SampleTag> currentTags = readSampleRootFragment.getTags()
                    .get(readSampleRootFragment.getReReadingSampleIndex());

            float opticalPathFloat = readSampleRootFragment
                    .getOpticalPathValue();
            // Built with spectrumType, the normalised reading, the sample name, the block id and
            // label, the optical path and the current time. The other arguments are empty strings,
            // -1 or AppConstants defaults.
            StepResult stepResult = new StepResult(spectrumType, readings, sampleName,
                    readSampleRootFragment.getBlockId(), "READ_SAMPLE_BLOCK",
                    "", "", opticalPathFloat, "", "", -1L, System.currentTimeMillis(), "", AppConstants.DEFAULT_RESULT_STATUS, "",
                    AppConstants.DEFAULT_RESULT_TYPE, -1L, -1L);

            // Update with all the tags
            if (currentTags != null) {
                // Every tag of the re-read sample is copied onto the new result; a null slot adds
                // none.
                final int TAG_COUNT = currentTags.size();
                for (int tagIndex = 0; tagIndex < TAG_COUNT; tagIndex++) {
                    stepResult.addTag(currentTags.get(tagIndex));
                }
            }

            FileLogger.debug(TAG, "Creating ExperimentAnalysisData for sample named " + sampleName + " of block having id " + readSampleRootFragment.getBlockId());

            // Debug files go under STORAGE_ROOT + APP_FOLDER + samplesDirectory, and the
            // directories are created only when saving is enabled.
            String experimentsDirPath = AppConstants.STORAGE_ROOT + AppConstants.APP_FOLDER;
            File experimentsDir = new File(experimentsDirPath);

            String dataDirPath = AppConstants.STORAGE_ROOT + AppConstants.APP_FOLDER + AppConstants.samplesDirectory + "/";
            File dataDir = new File(dataDirPath);

            // These acquisition settings are read with the defaults shown (exposition 250.0,
            // filter 1, average 25, gain true, each LED 0) only to build the text header written
            // at the top of every debug file.
            SharedPreferences sharedpref = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

            float exposition = sharedpref.getFloat(getActivity().getResources().
                    getString(R.string.exposition_shared_pref), 250.0f);
            int filter = sharedpref.getInt(getActivity().getResources().
                    getString(R.string.filter_shared_pref), 1);
            int average = sharedpref.getInt(getActivity().getResources().
                    getString(R.string.average_shared_pref), 25);
            boolean gain = sharedpref.getBoolean(getActivity().getResources().
                    getString(R.string.gain_shared_pref), true);
            String led1 = "" + sharedpref.getInt("led1", 0);
            String led2 = "" + sharedpref.getInt("led2", 0);
            String led3 = "" + sharedpref.getInt("led3", 0);
            String led4 = "" + sharedpref.getInt("led4", 0);
            String led5 = "" + sharedpref.getInt("led5", 0);
            String led6 = "" + sharedpref.getInt("led6", 0);
            String led7 = "" + sharedpref.getInt("led7", 0);
            String led8 = "" + sharedpref.getInt("led8", 0);
            String led9 = "" + sharedpref.getInt("led9", 0);
            String led10 = "" + sharedpref.getInt("led10", 0);
            String led11 = "" + sharedpref.getInt("led11", 0);
            String led12 = "" + sharedpref.getInt("led12", 0);

            // The experiment title in the header is the activity's fragment id.
            String experimentTitle = ((ExecutorActivity) getActivity()).getFragmentId();

            String exportedSpectrumInfo = "experiment name: " + experimentTitle +
                    "\nexposition: " + exposition +
                    "\nfilter: " + filter +
                    "\naverage: " + average +
                    "\ngain: " + gain +
                    "\nled1: " + led1 +
                    "\nled2: " + led2 +
                    "\nled3: " + led3 +
                    "\nled4: " + led4 +
                    "\nled5: " + led5 +
                    "\nled6: " + led6 +
                    "\nled7: " + led7 +
                    "\nled8: " + led8 +
                    "\nled9: " + led9 +
                    "\nled10: " + led10 +
                    "\nled11: " + led11 +
                    "\nled12: " + led12 +
                    "\nName: " + sampleName + "\n";

            // Parsed from the step result, so these are the normalised reading values.
            String[] spectrumStrings = stepResult.getReadValues().split(",");
            ArrayList<Float> rawValues = new ArrayList<>();
            for (String spectrumString : spectrumStrings) {
                rawValues.add(Float.parseFloat(spectrumString));
            }

            // Save the raw and processed spectrum to debug files
            if (AppConstants.SAVE_FILES_ENABLED) {
                if (!experimentsDir.exists()) {
                    experimentsDir.mkdirs();
                }
                if (!dataDir.exists()) {
                    dataDir.mkdirs();
                }

                // File names are a prefix, an underscore and the sample name with spaces replaced
                // by underscores, so "My sample" gives the prefix followed by "_My_sample.txt".
                // Files with the same name are deleted and recreated, so each re-read replaces
                // that sample's earlier debug files.
                String darkFileName =
                        AppConstants.firstFilePrefix + "_" + sampleName.replace(" ", "_");
                String refFileName =
                        AppConstants.secondFilePrefix + "_" + sampleName.replace(" ", "_");

                File darkFile = new File(dataDir, darkFileName + ".txt");
                File refFile = new File(dataDir, refFileName + ".txt");

                FileOutputStream dkStream = null;
                OutputStreamWriter dkStreamWriter = null;
                FileOutputStream refStream = null;
                OutputStreamWriter refStreamWriter = null;
                try {
                    if (darkFile.exists()) {
                        FileLogger.debug(TAG, "Deleting file " + darkFile.getAbsolutePath() + "...");
                        darkFile.delete();
                    }
                    if (refFile.exists()) {
                        FileLogger.debug(TAG, "Deleting file " + refFile.getAbsolutePath() + "...");
                        refFile.delete();
                    }
                    darkFile = new File(dataDir, darkFileName + ".txt");
                    darkFile.createNewFile();
                    refFile = new File(dataDir, refFileName + ".txt");
                    refFile.createNewFile();
                    dkStream = new FileOutputStream(darkFile);
                    dkStreamWriter = new OutputStreamWriter(dkStream);
                    refStream = new FileOutputStream(refFile);
                    refStreamWriter = new OutputStreamWriter(refStream);

                    dkStreamWriter.append(exportedSpectrumInfo);
                    refStreamWriter.append(exportedSpectrumInfo);

                    // The dark-prefixed file receives the raw values of this reading. The
                    // ref-prefixed file below receives the same values after computeCorrection.
                    for (int valueIndex = 0; valueIndex < rawValues.size(); valueIndex++) {
                        dkStreamWriter.append(rawValues.get(valueIndex) + "\n");
                    }

                    // The second file gets the same reading after computeCorrection, so the two
                    // files can be compared point by point.
                    ArrayList<Float>[] spectrum = AppConstants.computeCorrection(AppConstants.getLambdas(getActivity()), rawValues);

                    ArrayList<Float> processedRawValues = spectrum[1];

                    for (int valueIndex = 0; valueIndex < processedRawValues.size(); valueIndex++) {
                        refStreamWriter.append(processedRawValues.get(valueIndex) + "\n");
                    }

                    // Streams are closed explicitly on success. closeQuietly in finally also
                    // covers streams left open by an exception, and closing an already closed
                    // stream has no further effect.
                    dkStreamWriter.close();
                    dkStream.close();
                    refStreamWriter.close();
                    refStream.close();
                    FileLogger.debug(TAG,
                            "--- Created " + darkFile.getAbsolutePath() + " and "
                                    + refFile.getAbsolutePath() + " files");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    AppConstants.closeQuietly(dkStreamWriter);
                    AppConstants.closeQuietly(dkStream);
                    AppConstants.closeQuietly(refStreamWriter);
                    AppConstants.closeQuietly(refStream);
                }
            }

            // The three cached series are built together only on the first re-read, while all are
            // null; later re-reads reuse them even if the step results have changed. Unlike
            // computeColor, these are raw values, not computeCorrection output.
            if (darkIntensities == null && refIntensities == null && blankAbsorbancies == null) {
                darkIntensities = new ArrayList<>();
                refIntensities = new ArrayList<>();
                blankAbsorbancies = new ArrayList<>();
                ArrayList<Float> blankIntensities = new ArrayList<>();

                // Every dark, reference and blank step result is appended, so more than one of a
                // kind would make one longer series.
                ArrayList<StepResult> stepResults = ((ExecutorActivity) getActivity()).getStepResults();
                for (int stepResultIndex = 0; stepResultIndex < stepResults.size(); stepResultIndex++) {
                    StepResult currentStepResult = stepResults.get(stepResultIndex);
                    if (currentStepResult.getX().equals(NetworkCommUtils.spectrumTypeDark)) {
                        String[] darkSpectrumStrings = currentStepResult.getReadValues().split(",");
                        for (String darkSpectrumString : darkSpectrumStrings) {
                            darkIntensities.add(Float.parseFloat(darkSpectrumString));
                        }

                    } else if (currentStepResult.getX().equals(NetworkCommUtils.spectrumTypeRef)) {
                        String[] refSpectrumStrings = currentStepResult.getReadValues().split(",");
                        for (String refSpectrumString : refSpectrumStrings) {
                            refIntensities.add(Float.parseFloat(refSpectrumString));
                        }

                    } else if (currentStepResult.getX().equals(NetworkCommUtils.spectrumTypeBlank)) {
                        String[] blankSpectrumStrings = currentStepResult.getReadValues().split(",");
                        for (String blankSpectrumString : blankSpectrumStrings) {
                            blankIntensities.add(Float.parseFloat(blankSpectrumString));
                        }
                    }
                }

                // Compute the average value of the dark spectrum
                float dkSum = 0;
                for (int valuesIndex = 0; valuesIndex < darkIntensities.size(); valuesIndex++) {
                    dkSum += darkIntensities.get(valuesIndex);
                }
                // Raw dark values 98, 100 and 102 give a mean of 100; an empty dark series gives 0
                // / 0, which is NaN.
                darkAverageValue = dkSum / darkIntensities.size();

                // Compute the blank absorbances
                for (int valuesIndex = 0; valuesIndex < darkIntensities.size(); valuesIndex++) {
                    float i0, i1;

                    // Blank absorbances are computed for as many points as the dark series has, so
                    // the reference and blank series must be at least that long.
                    if (sharedpref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                        i0 = refIntensities.get(valuesIndex) - darkIntensities.get(valuesIndex);
                        i1 = blankIntensities.get(valuesIndex) - darkIntensities.get(valuesIndex);
                    } else {
                        i0 = refIntensities.get(valuesIndex) - darkAverageValue;
                        i1 = blankIntensities.get(valuesIndex) - darkAverageValue;
                    }

                    // A non-positive i0 or i1 stores 0 for that point.
                    float currentAbsorbance = (i0 > 0 && i1 > 0) ? (float) Math.log10(i0 / i1) : 0;
                    blankAbsorbancies.add(currentAbsorbance);
                }
            }

            ArrayList<Float> absorbances = new ArrayList<>();
            // Compute the absorbances
            for (int valuesIndex = 0; valuesIndex < darkIntensities.size(); valuesIndex++) {
                float i0, i1;
                if (sharedpref.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref), AppConstants.defaultDarkRefresh)) {
                    i0 = refIntensities.get(valuesIndex) - darkIntensities.get(valuesIndex);
                    i1 = rawValues.get(valuesIndex) - darkIntensities.get(valuesIndex);
                } else {
                    i0 = refIntensities.get(valuesIndex) - darkAverageValue;
                    i1 = rawValues.get(valuesIndex) - darkAverageValue;
                }
                // Compute the absorbances
                absorbances.add((i0 > 0 && i1 > 0) ? (float) Math.log10(i0 / i1) - blankAbsorbancies.get(valuesIndex) : 0);
            }

            // The same header is used for the absorbance files.
            String absorbancesExportedSpectrumInfo = exportedSpectrumInfo;
            if (AppConstants.SAVE_FILES_ENABLED) {
                FileOutputStream fOstream = null;
                OutputStreamWriter oStreamWriter = null;
                FileOutputStream fTstream = null;
                OutputStreamWriter tStreamWriter = null;
                try {

                    // Write absorbance files
                    String absorbanceFileName = AppConstants.thirdFilePrefix + "_" + sampleName.replace(" ", "_");
                    // The transmittance-prefixed file receives the absorbances after
                    // computeCorrection, not values derived from them in another way.
                    String transmittanceFileName = AppConstants.fourthFilePrefix + "_" + sampleName.replace(" ", "_");

                    File absorbanceFile = new File(dataDir, absorbanceFileName + ".txt");
                    File transmittanceFile = new File(dataDir, transmittanceFileName + ".txt");

                    // Existing files are deleted before being recreated, as with the files above.
                    if (absorbanceFile.exists()) {
                        absorbanceFile.delete();
                    }
                    if (transmittanceFile.exists()) {
                        transmittanceFile.delete();
                    }

                    absorbanceFile = new File(dataDir, absorbanceFileName + ".txt");
                    absorbanceFile.createNewFile();
                    transmittanceFile = new File(dataDir, transmittanceFileName + ".txt");
                    transmittanceFile.createNewFile();

                    fOstream = new FileOutputStream(absorbanceFile);
                    oStreamWriter = new OutputStreamWriter(fOstream);
                    fTstream = new FileOutputStream(transmittanceFile);
                    tStreamWriter = new OutputStreamWriter(fTstream);

                    oStreamWriter.append(absorbancesExportedSpectrumInfo);
                    tStreamWriter.append(absorbancesExportedSpectrumInfo);

                    for (int valueIndex = 0; valueIndex < absorbances.size(); valueIndex++) {
                        oStreamWriter.append(absorbances.get(valueIndex) + "\n");
                    }

                    // The second file gets the absorbances after computeCorrection.
                    ArrayList<Float>[] spectrum = AppConstants.computeCorrection(AppConstants.getLambdas(getActivity()), absorbances);

                    ArrayList<Float> processedAbsorbanceValues = spectrum[1];

                    for (int valueIndex = 0; valueIndex < processedAbsorbanceValues.size(); valueIndex++) {
                        tStreamWriter.append(processedAbsorbanceValues.get(valueIndex) + "\n");
                    }

                    oStreamWriter.close();
                    fOstream.close();
                    tStreamWriter.close();
                    fTstream.close();
                    FileLogger.debug(TAG,
                            "--- Created " + absorbanceFile.getAbsolutePath() + " and "
                                    + transmittanceFile.getAbsolutePath() + " files");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    AppConstants.closeQuietly(oStreamWriter);
                    AppConstants.closeQuietly(fOstream);
                    AppConstants.closeQuietly(tStreamWriter);
                    AppConstants.closeQuietly(fTstream);
                }
            }

            // The filtered absorbances are what the plot shows and what the filtered files hold;
            // the unfiltered absorbances are only written to files.
            ArrayList<Float> filteredAbsorbances = AppConstants.filterSpectrum(getActivity(), absorbances);

            readSamplePlotFragment = readSampleRootFragment
                    .getReadSamplePlotFragment();
            // Updated only when the root fragment has a plot fragment.
            if (readSamplePlotFragment != null) {
                readSamplePlotFragment.setCurrentSpectrumFilteredAbsorbances(filteredAbsorbances);
            }

            String exportedFilteredSpectrumInfo = absorbancesExportedSpectrumInfo;
            if (AppConstants.SAVE_FILES_ENABLED) {
                FileOutputStream fOstream = null;
                OutputStreamWriter oStreamWriter = null;
                FileOutputStream fTstream = null;
                OutputStreamWriter tStreamWriter = null;
                try {
                    // Write filtered absorbance files
                    String filteredAbsorbanceFileName = AppConstants.fifthFilePrefix + "_" + sampleName.replace(" ", "_");
                    String filteredTransmittanceFileName = AppConstants.sixthFilePrefix + "_" + sampleName.replace(" ", "_");

                    File filteredAbsorbanceFile = new File(dataDir, filteredAbsorbanceFileName + ".txt");
                    File filteredTransmittanceFile = new File(dataDir, filteredTransmittanceFileName + ".txt");

                    // Only the filtered absorbance file is deleted first. The other is opened with
                    // FileOutputStream, which truncates it, so both end up rewritten.
                    if (filteredAbsorbanceFile.exists()) {
                        filteredAbsorbanceFile.delete();
                    }

                    filteredAbsorbanceFile = new File(dataDir, filteredAbsorbanceFileName + ".txt");
                    filteredAbsorbanceFile.createNewFile();
                    filteredTransmittanceFile = new File(dataDir, filteredTransmittanceFileName + ".txt");
                    filteredTransmittanceFile.createNewFile();

                    fOstream = new FileOutputStream(filteredAbsorbanceFile);
                    oStreamWriter = new OutputStreamWriter(fOstream);
                    fTstream = new FileOutputStream(filteredTransmittanceFile);
                    tStreamWriter = new OutputStreamWriter(fTstream);

                    oStreamWriter.append(exportedFilteredSpectrumInfo);
                    tStreamWriter.append(exportedFilteredSpectrumInfo);

                    for (int valueIndex = 0; valueIndex < filteredAbsorbances.size(); valueIndex++) {
                        oStreamWriter.append(filteredAbsorbances.get(valueIndex) + "\n");
                    }

                    // The second filtered file gets the filtered absorbances after
                    // computeCorrection.
                    ArrayList<Float>[] spectrum = AppConstants.computeCorrection(AppConstants.getLambdas(getActivity()), filteredAbsorbances);

                    ArrayList<Float> processedAbsorbanceValues = spectrum[1];

                    for (int valueIndex = 0; valueIndex < processedAbsorbanceValues.size(); valueIndex++) {
                        tStreamWriter.append(processedAbsorbanceValues.get(valueIndex) + "\n");
                    }

                    oStreamWriter.close();
                    fOstream.close();
                    tStreamWriter.close();
                    fTstream.close();
                    FileLogger.debug(TAG,
                            "--- Created " + filteredAbsorbanceFile.getAbsolutePath() + filteredTransmittanceFile.getAbsolutePath() + " file");

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    AppConstants.closeQuietly(oStreamWriter);
                    AppConstants.closeQuietly(fOstream);
                    AppConstants.closeQuietly(tStreamWriter);
                    AppConstants.closeQuietly(fTstream);
                }
            }
            // Shown once the absorbances are computed and any debug files written, before the
            // color is computed.
            Toast.makeText(getActivity(), R.string.sampleAnalysisComplete,
                    Toast.LENGTH_SHORT).show();

            // computeColor recomputes absorbances from corrected spectra and returns null without
            // a blank step result; in that case no color update is sent.
            ArrayList<Float> rgbValues = computeColor(readings);

            if (rgbValues != null) {
                readSampleRootFragment.updateRGBColorOnReReading(rgbValues);
            }

            // The root fragment receives the step result last, after the plot and color updates.
            readSampleRootFragment.reReadSampleDataReceived(stepResult);
        } else {
            // An empty reading only logs an error. The receiver is already unregistered at this
            // point, so no further reply is processed.
            FileLogger.error(TAG, "An error occurred during re-reading.");
        }
    }
}
