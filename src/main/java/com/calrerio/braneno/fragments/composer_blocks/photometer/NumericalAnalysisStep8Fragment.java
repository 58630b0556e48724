package com.calrerio.braneno.fragments.composer_blocks.photometer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.ExecutorActivity;
import com.calrerio.braneno.model.AnalysisHistoryManager;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.Session;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import app.db.MainDbDataSource;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.analysis.ActivityState;
import app.analysis.AppConstants;
import app.analysis.CalibrationSample;
import app.analysis.FileLogger;
import app.analysis.SampleTag;
import app.analysis.SingleTapListener;
import app.analysis.StepResult;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Every method that needs the host casts getActivity() to ExecutorActivity, so this fragment works
 * only inside that activity; any other host fails with a ClassCastException on first use.
 */
public class NumericalAnalysisStep8Fragment extends Fragment {
    private String TAG = NumericalAnalysisStep8Fragment.class.getSimpleName();
    /**
     * The source of the calibration samples, the serial or parallel mode, the planned sample
     * count, the sample names and the measure unit; it also receives navigation calls, saved
     * equations, tag requests and sample removals.
     */
    private NumericalAnalysisRootFragment numericalAnalysisRootFragment;
    private GestureDetector gestureDetector;
    /**
     * Its sample list is the very list the adapter displays, so rows added or cleared here change
     * what the RecyclerView shows once it is notified.
     */
    private AdvancedTemporalReadingStep8ListRowsManager mComposerReadSampleSampleListRowsManager;
    /**
     * Holds the root fragment's list itself, taken in compileResults; it stays null until then,
     * and binding rows or building final results reads it.
     */
    private ArrayList<CalibrationSample> calibrationSamples;
    /**
     * Parameter strings from the shared preference, split on "_": grade 1 expects "m_q" and grade
     * 2 expects "a_b_c". For example, "2_0.1" becomes ["2", "0.1"], so m = 2 and q = 0.1.
     */
    private String[] calibrationEquationCurrentParametersSplit;
    /**
     * 1 selects the line y = m·x + q and 2 the quadratic; any other value makes a non-direct row
     * open the parameter dialog when it is bound.
     */
    private int calibrationEquationGrade;
    private Button endButton;
    private Button nextButton;
    private TextView samplesTitle;
    private ArrayList<String> sampleNames;
    private AdvancedTemporalReadingStep8SampleListAdapter mAdapter = null;
    private MainDbDataSource dataSource;
    private StaggeredGridLayoutManager mLayoutManager = null;
    private RecyclerView rvReadSampleSampleList;
    private SharedPreferences sharedPref;
    /**
     * Span count of the staggered grid, which gives two rows side by side.
     */
    private int numberOfSamplesInList = 2;
    /**
     * Read in compileResults from getFragmentScore and passed into the saved record; it stays 0 if
     * saveData runs before compileResults.
     */
    private float lambda;
    private ExecutorActivity executorActivity;
    private String measureUnit = "";
    private int selectedExperimentCategoryId;
    /**
     * Step results parsed from the activity's results JSON in saveData and stored in the history
     * record.
     */
    private ArrayList<StepResult> mStepResults;
    /**
     * Names of the analysis types whose flag is true, collected in saveData and quoted into the
     * "types" field by createFinalResults.
     */
    private ArrayList<String> analysisTypesToBePerformed;
    /**
     * Carries the creation and execution timestamps plus the raw graph JSON; it is stored as text
     * in the record.
     */
    private JsonObject jsonContainer;
    private String formattedDate;
    /**
     * The serialized summary built by createFinalResults; it is logged in chunks and stored in the
     * record.
     */
    private String finalResults;
    private Handler handler = new Handler(Looper.getMainLooper()); // create a handler associated with the main looper (UI thread)
    private Gson gson = new Gson();
    /**
     * One timestamp taken at the start of saveData and written into every "date" field of the
     * final results, so the record and all of its sample entries carry the same time.
     */
    private String savedDate;
    /**
     * Read in onCreateView from getMeasuredValue; it is multiplied by the dilution before each
     * comparison in onBindViewHolder.
     */
    private float upperThreshold;
    /**
     * Read in onCreateView from getFragmentWeight; it is scaled and compared the same way as
     * upperThreshold.
     */
    private float lowerThreshold;
    /**
     * One JSON object text per calibration sample, rebuilt from scratch by
     * parseResultsToCreateFinalResults and joined into an array by createFinalResults.
     */
    private ArrayList<String> resultsStrings = new ArrayList<>();

    /**
     * The framework uses this constructor when it recreates the fragment, which leaves the root
     * fragment null; onCreateView then recovers it from the parent fragment.
     */
    public NumericalAnalysisStep8Fragment() {
    }

    @SuppressLint("ValidFragment")
    public NumericalAnalysisStep8Fragment(NumericalAnalysisRootFragment numericalAnalysisRootFragment) {
        this.numericalAnalysisRootFragment = numericalAnalysisRootFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.numerical_analysis_step_8_fragment, container, false);

        FileLogger.debug(TAG, "I am " + TAG);
        // Only replaces a null root, and only when the parent really is a
        // NumericalAnalysisRootFragment; otherwise the root stays null and the getMeasureUnit call
        // below throws.
        if (numericalAnalysisRootFragment == null && getParentFragment() instanceof NumericalAnalysisRootFragment) {
            numericalAnalysisRootFragment = (NumericalAnalysisRootFragment) getParentFragment();
        }

        // INITIALIZATION
        dataSource = new MainDbDataSource(getContext());

        // The same preference file holds the equation grade, the equation parameters and the
        // acquisition settings that compileResults, createFinalResults and the parameter dialog
        // read and write.
        sharedPref = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        executorActivity = (ExecutorActivity) getActivity();

        // One detector serves the next, end and overflow-menu touch listeners, and each of them
        // acts only when it reports the gesture SingleTapListener handles.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapListener());

        // Read once per view creation; each conversion below chooses the mg/l branch by comparing
        // this text without regard to case.
        measureUnit = numericalAnalysisRootFragment.getMeasureUnit();

        // BUTTONS
        nextButton = (Button) view.findViewById(R.id.nextButton);
        // In parallel mode all samples are read in one pass, so there is no next page to reach.
        if (!numericalAnalysisRootFragment.isSerial())
            nextButton.setVisibility(View.GONE);

        endButton = (Button) view.findViewById(R.id.endButton);

        String samplesTitleText;
        // In serial mode the title counts the samples read so far. With 2 read out of 4, part_1
        // shows 2 and part_2 is appended while next stays visible; with 4 out of 4, part_3 is
        // appended and next is hidden.
        if (numericalAnalysisRootFragment.isSerial()) {
            // SERIALE
            samplesTitleText = getString(R.string.instruction_3_part_1, numericalAnalysisRootFragment.getCalibrationSamples().size());
            if (numericalAnalysisRootFragment.getCalibrationSamples().size() < numericalAnalysisRootFragment.getSamplesNumber())
                samplesTitleText += " " + getString(R.string.instruction_3_part_2);
            else {
                nextButton.setVisibility(View.GONE);
                samplesTitleText += " " + getString(R.string.instruction_3_part_3);
            }
        } else {
            // PARALLELA
            samplesTitleText = getString(R.string.instruction_3_part_3);
        }

        samplesTitle = (TextView) view.findViewById(R.id.samplesTitle);
        samplesTitle.setText(samplesTitleText);

        // Tints the button while it is pressed and clears the tint on release or cancel, and moves
        // to the next page only when the detector reports a tap. Because the listener returns true
        // for every event, the button's own click handling never runs.
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button v2 = (Button) v;
                        v2.getBackground().clearColorFilter();
                        v2.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    numericalAnalysisRootFragment.goToNextPage();
                    return true;
                }
                return true;
            }
        });

        // Works like the next button's listener, but a tap ends the analysis through the root
        // fragment.
        endButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((Button) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button v2 = (Button) v;
                        v2.getBackground().clearColorFilter();
                        v2.invalidate();
                        break;
                    }
                }

                if (gestureDetector.onTouchEvent(event)) {
                    numericalAnalysisRootFragment.endBeforeTheAnalysis();
                    return true;
                }
                return true;
            }
        });

        rvReadSampleSampleList = (RecyclerView) view.findViewById(R.id.rvReadSampleSampleList);

        // The second argument, 1, is StaggeredGridLayoutManager.VERTICAL, so rows fill two columns
        // and scroll vertically.
        mLayoutManager = new StaggeredGridLayoutManager(numberOfSamplesInList, 1);
        mLayoutManager.scrollToPosition(0);
        rvReadSampleSampleList.setLayoutManager(mLayoutManager);
        rvReadSampleSampleList.setHasFixedSize(true);

        // Both branches build an empty rows manager and an adapter over that manager's list; they
        // differ only in the count passed as the third constructor argument.
        if (numericalAnalysisRootFragment.isSerial()) {
            mComposerReadSampleSampleListRowsManager = new AdvancedTemporalReadingStep8ListRowsManager();
            mAdapter = new AdvancedTemporalReadingStep8SampleListAdapter(getActivity(), mComposerReadSampleSampleListRowsManager.getSampleList(), numericalAnalysisRootFragment.getCalibrationSamples().size());
        } else {
            mComposerReadSampleSampleListRowsManager = new AdvancedTemporalReadingStep8ListRowsManager();
            mAdapter = new AdvancedTemporalReadingStep8SampleListAdapter(getActivity(), mComposerReadSampleSampleListRowsManager.getSampleList(), numericalAnalysisRootFragment.getSamplesNumber());
        }

        rvReadSampleSampleList.setAdapter(mAdapter);

        // Intercepts nothing, so taps go to the views inside each row, such as the overflow menu.
        rvReadSampleSampleList.addOnItemTouchListener(
                new RecyclerView.OnItemTouchListener()
                {
                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallow)
                    {
                        // not interested for now
                    }

                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event)
                    {
                        return false;
                    }

                    @Override
                    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event)
                    {
                        // not interested for now
                    }
                });

        // If analysis is recovered (from a closure for example) we can recreate its content
        if (numericalAnalysisRootFragment.isRecoveringAnalysis()) {
            // Rebuilds the rows from the samples already held by the root fragment, then clears
            // the recovery flag so that a later view creation starts without replaying it.
            updateView();
            numericalAnalysisRootFragment.resetRecoverFromPastAnalysis();
        }

        // Both thresholds come from the activity and are compared in onBindViewHolder;
        // createFinalResults reads the same two getters again for its "thresholds" text.
        upperThreshold = ((ExecutorActivity) getActivity()).getMeasuredValue();
        lowerThreshold = ((ExecutorActivity) getActivity()).getFragmentWeight();

        return view;
    }

    /**
     * Builds the history record for the finished analysis and hands it to the activity, updating
     * the stored history unless TEST_MODE is set. It must run after updateView or compileResults,
     * because createFinalResults reads calibrationSamples and the parsing step reads the equation
     * grade and parameters.
     */
    public void saveData() {

        Session currentSession = dataSource.getCurrentSession();
        // Taken once here so that the record and every sample entry share the same date.
        savedDate = AppConstants.timestamp();
        // The timestamp is parsed with the "yyyy-MM-dd HH:mm:ss" pattern and written back out with
        // the day-first "dd-MM-yyyy" pattern.
        DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy");
        try {
            String inputText = savedDate;
            // If AppConstants.timestamp() does not match the parsing pattern, the catch keeps the
            // raw timestamp as formattedDate.
            Date date = outputFormat.parse(inputText);
            formattedDate = inputFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            formattedDate = savedDate;
        }

        // Every field of the record's experiment part comes from this object; when it is null, no
        // record is built and the activity is asked to close.
        ActivityState experimentResultsMetaData = ((ExecutorActivity) getActivity()).getBleConnection();

        if (experimentResultsMetaData != null) {
            String wavelengthMeasurementsStr = experimentResultsMetaData.getExperimentJson();
            String experimentCaption = experimentResultsMetaData.getExperimentName();
            selectedExperimentCategoryId = experimentResultsMetaData.getCategoryId();
            long experimentLocalId = experimentResultsMetaData.getComposerExperimentId();
            String mTypesOfAnalysis = experimentResultsMetaData.getAnalysisTypes();
            String mCalibrationData = experimentResultsMetaData.getMethodId();
            String stepResultsStr = experimentResultsMetaData.getResultsJson();

            // The anonymous TypeToken subclass keeps the generic type ArrayList<StepResult>, so
            // Gson builds StepResult objects instead of generic maps.
            Type stepResultsType = new TypeToken<ArrayList<StepResult>>() {
            }.getType();
            mStepResults = new Gson().fromJson(stepResultsStr, stepResultsType);


            analysisTypesToBePerformed = new ArrayList<>();
            // The analysis types arrive as "name:flag" pairs joined by "|". For example,
            // "A:true|B:false" gives ["A"]. A pair without a colon makes the [1] index throw.
            for (int j = 0; j < mTypesOfAnalysis.split("\\|").length; j++) {
                if (Boolean.parseBoolean(mTypesOfAnalysis.split("\\|")[j].split(":")[1]))
                    analysisTypesToBePerformed.add(mTypesOfAnalysis.split("\\|")[j].split(":")[0]);
            }

            // Both dates receive a fresh timestamp, which can differ from savedDate by the time
            // between the calls.
            jsonContainer = new JsonObject();
            jsonContainer.addProperty("creationDate", AppConstants.timestamp());
            jsonContainer.addProperty("executionDate", AppConstants.timestamp());
            jsonContainer.addProperty("graph", wavelengthMeasurementsStr);

            // Depends on analysisTypesToBePerformed and selectedExperimentCategoryId, which are
            // set just above, so it must stay after them.
            finalResults = createFinalResults();

            FileLogger.debug(TAG, "****************** Logging finalResults ******************");
            // Logs the text in chunks of 1000 characters. A length of 2500 gives the ranges
            // 0–1000, 1000–2000 and 2000–2500, while a length of exactly 2000 ends with one empty
            // chunk.
            for (int i = 0; i <= finalResults.length() / 1000; i++) {
                FileLogger.debug(TAG, finalResults.substring(i * 1000, (i + 1) * 1000 < finalResults.length() ? (i + 1) * 1000 : finalResults.length()));
            }
            FileLogger.debug(TAG, "**********************************************************");

            // A small state object whose currentStep is the activity's sample count; it is stored
            // as text in the record.
            JsonObject object = new JsonObject();

            JsonObject state = new JsonObject();
            state.addProperty("currentStep", executorActivity.getSampleCount());

            object.add("state", state);

            // The arguments are positional, so their order must match the descriptor's constructor
            // exactly; the literal 1, the empty strings and the trailing 0 fill their slots with
            // fixed values.
            final AnalysisHistoryRecordDescriptor newRecord = new AnalysisHistoryRecordDescriptor(
                    savedDate,
                    currentSession.getmUserId(),
                    selectedExperimentCategoryId,
                    mStepResults,
                    experimentCaption,
                    jsonContainer.toString(),
                    experimentLocalId,
                    mTypesOfAnalysis,
                    lambda,
                    mCalibrationData,
                    AppConstants.diagnosticsId,
                    executorActivity.getKitType(),
                    AppConstants.getLatitude(),
                    AppConstants.getLongitude(),
                    executorActivity.getCurrentAnalysis(),
                    executorActivity.getReagentLot(),
                    executorActivity.getSampleLot(),
                    executorActivity.getCalibrationCode(),
                    executorActivity.getKitSerial(),
                    executorActivity.getStepIndex(),
                    executorActivity.getLotCounter(),
                    executorActivity.getFragmentCaption(),
                    executorActivity.getFragmentWeight(),
                    executorActivity.getMeasuredValue(),
                    1,
                    executorActivity.getFragmentTitle(),
                    object.toString(),
                    executorActivity.getDeviceName(),
                    executorActivity.getCalibrationData(),
                    executorActivity.getQrCodeContent(),
                    "",
                    finalResults,
                    executorActivity.getStartTime(),
                    executorActivity.getEndTime(),
                    executorActivity.getFragmentUnit(),
                    executorActivity.getKitLevel(),
                    executorActivity.getFragmentDetail(),
                    executorActivity.isFragmentReady(),
                    executorActivity.getFragmentInfo(),
                    executorActivity.getFragmentStatus(),
                    executorActivity.getFragmentMode(),
                    executorActivity.getFragmentNote(),
                    executorActivity.getFragmentLabel(),
                    executorActivity.getFragmentLabelSecondary(),
                    executorActivity.getFragmentName(),
                    executorActivity.getFragmentCode(),
                    executorActivity.getFragmentTime(),
                    executorActivity.getFragmentSignal(),
                    executorActivity.getFragmentValue(),
                    executorActivity.getFragmentLimit(),
                    executorActivity.getFragmentAlert(),
                    executorActivity.getChannelCount(),
                    "",
                    0
            );

            // The record takes its id from AppConstants.lastRecordId, and the call below updates a
            // history record instead of inserting a new one.
            newRecord.setId(AppConstants.lastRecordId);

            // The activity keeps this record, so code working from the activity sees the result
            // even in TEST_MODE, where nothing is persisted.
            executorActivity.setAnalysisRecord(newRecord);

            FileLogger.debug(TAG, "LOCATION_UPDATED: location retrieved in " + TAG + ".saveData(): lat = " + AppConstants.getLatitude() + " ; lon = " + AppConstants.getLongitude());

            if (!AppConstants.TEST_MODE) {
                AnalysisHistoryManager analysisHistoryManager = new AnalysisHistoryManager(executorActivity);
                // The update runs on the thread that called saveData; only the success or failure
                // log line is posted to the main looper.
                boolean result = analysisHistoryManager.updateAnalysisHistoryRecord(newRecord);
                if (result) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileLogger.debug(TAG, "Record updated");
                    }
                });
                else handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileLogger.error(TAG, "An error occurred while updating the record");
                    }
                });
            }
        } else {
            // Without metadata there is nothing to save, so the user sees a short message and a
            // local broadcast with the action "finishActivityIntent" goes out to any receiver
            // registered for it.
            FileLogger.error(TAG, "experimentResultsMetaData is null");

            Toast.makeText(executorActivity, getString(R.string.no_results_are_available), Toast.LENGTH_SHORT).show();

            Intent intent = new Intent("finishActivityIntent");

            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * A row holds only the displayed sample name; the value shown in a row is computed at bind
     * time from calibrationSamples at the same position.
     */
    class AdvancedTemporalReadingStep8ListRowsElement {
        private String sampleName;

        public AdvancedTemporalReadingStep8ListRowsElement(String sampleName) {
            this.sampleName = sampleName;
        }

        public String getSampleName() {
            return sampleName;
        }

        public void setSampleName(String sampleName) {
            this.sampleName = sampleName;
        }
    }

    /**
     * Binds one card per sample name. The displayed value, colour and background depend on the
     * row's position compared with the number of samples read, on the thresholds flag and on
     * TEST_MODE.
     */
    class AdvancedTemporalReadingStep8SampleListAdapter extends RecyclerView.Adapter<AdvancedTemporalReadingStep8SampleListAdapter.ViewHolder> {
        private Context context;
        private ArrayList<AdvancedTemporalReadingStep8ListRowsElement> mDataset;

        /**
         * Caches the row's views once per inflation, so binding does not repeat the findViewById
         * lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private View v;
            private LinearLayout containerLL;
            private TextView sampleNameTextView;
            private TextView sampleValueTextView;
            private TextView dilutionFactorTextView;
            private TextView analysisSingleOrParallelTextView;
            private TextView sampleIdEditText;
            private TextView kitTextView;
            private ImageView overflowMenu;

            public ViewHolder(View v) {
                super(v);

                this.v = v;
                this.containerLL = (LinearLayout) v.findViewById(R.id.containerRL);
                this.sampleNameTextView = (TextView) v.findViewById(R.id.sampleNameEditText);
                this.sampleValueTextView = (TextView) v.findViewById(R.id.sampleValueTextView);
                this.dilutionFactorTextView = (TextView) v.findViewById(R.id.dilutionFactorTextView);
                this.analysisSingleOrParallelTextView = (TextView) v.findViewById(R.id.analysisSingleOrParallelTextView);
                this.sampleIdEditText = (TextView) v.findViewById(R.id.sampleIdEditText);
                this.kitTextView = (TextView) v.findViewById(R.id.kitTextView);
                this.overflowMenu = (ImageView) v.findViewById(R.id.overflowMenu);
            }

            public View getRowView() {
                return v;
            }

            public String getText(){
                return sampleNameTextView.getText().toString();
            }

            /**
             * Sets the name and also a tooltip, so a name cut short in the card can still be read
             * in full.
             */
            public void setText(String string) {
                sampleNameTextView.setText(string);
                TooltipCompat.setTooltipText(sampleNameTextView, string);
            }

        }

        /**
         * Keeps the given list itself, so samples the rows manager adds later appear here once
         * notifyDataSetChanged runs.
         */
        public AdvancedTemporalReadingStep8SampleListAdapter(Context context, ArrayList<AdvancedTemporalReadingStep8ListRowsElement> myDataset, int samplesCount) {
            this.context = context;
            this.mDataset = myDataset;
        }

        /**
         * Replaces the shared list's contents in place, which also changes the rows manager's
         * list; it does not notify the RecyclerView.
         */
        public void addSamplesToAdapter(ArrayList<AdvancedTemporalReadingStep8ListRowsElement> mList) {
            mDataset.clear();
            mDataset.addAll(mList);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.resume_numerical_analysis_row_element, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            //Number of rows are set. Needs to be same as number of sampleList elements added in sampleList manager
            return mDataset.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position is its own view type, so a holder is reused only at the position it was
         * built for, and styling such as red text set on one row does not carry over to another.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public ArrayList<AdvancedTemporalReadingStep8ListRowsElement> getSampleList() {
            return mDataset;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.setText(mDataset.get(position).getSampleName());
            final TextView sampleValueTextView = holder.sampleValueTextView;
            final TextView dilutionFactorTextView = holder.dilutionFactorTextView;
            final TextView analysisSingleOrParallelTextView = holder.analysisSingleOrParallelTextView;
            final TextView sampleIdEditText = holder.sampleIdEditText;
            final TextView kitTextView = holder.kitTextView;

            // The kit line is hidden but still filled, so showing it again needs only a visibility
            // change.
            kitTextView.setVisibility(View.GONE);
            kitTextView.setText(((ExecutorActivity) getActivity()).getKitDescription());
            TooltipCompat.setTooltipText(kitTextView, ((ExecutorActivity) getActivity()).getKitDescription());

            // The ID line is set only for positions that have a read calibration sample; it uses
            // the sample notes and falls back to "ID: -" when there are none.
            if (numericalAnalysisRootFragment.getCalibrationSamples().size() > position) {
                if (!"".equals(numericalAnalysisRootFragment.getCalibrationSamples().get(position).getNotes())) {
                    sampleIdEditText.setText("ID: " + numericalAnalysisRootFragment.getCalibrationSamples().get(position).getNotes());
                    TooltipCompat.setTooltipText(sampleIdEditText, "ID: " + numericalAnalysisRootFragment.getCalibrationSamples().get(position).getNotes());
                } else {
                    // If we don't have ID, we insert an unsignificant string
                    sampleIdEditText.setText("ID: -");
                    TooltipCompat.setTooltipText(sampleIdEditText, "ID: -");
                }
            }

            analysisSingleOrParallelTextView.setText(((ExecutorActivity) getActivity()).getFragmentUnit());

            // In serial mode only the samples read so far count as done; in parallel mode every
            // planned sample counts, even before calibrationSamples holds an entry for it.
            int samplesCount = 0;
            if (numericalAnalysisRootFragment.isSerial())
                samplesCount = numericalAnalysisRootFragment.getCalibrationSamples().size();
            else
                samplesCount = numericalAnalysisRootFragment.getSamplesNumber();

            // With THRESHOLDS_ENABLED the values come from the position alone: rows 0 and 3 and
            // above show the below-lower-threshold message in red, and rows 1 and 2 show fixed
            // numbers followed by the measure unit.
            if (AppConstants.THRESHOLDS_ENABLED) {

                if (position < samplesCount) {

                    if (position == 0) {

                        FileLogger.error(TAG, "x < lower threshold");

                        String thresholdText = getString(R.string.x_smaller_low_threshold_text, AppConstants.convertToDefaultUnit(lowerThreshold) + "");
                        String thresholdTextConcentration = getString(R.string.x_smaller_low_threshold, AppConstants.convertToDefaultUnit(lowerThreshold) + "");

                        sampleValueTextView.setTextColor(Color.RED);
                        sampleValueTextView.setText(Html.fromHtml(thresholdText));

                        sampleValueTextView.setTextSize(24);

                        TooltipCompat.setTooltipText(sampleValueTextView, Html.fromHtml(thresholdText));

                    }
                    else if (position == 1) {

                        String resultString = "0.21 " + measureUnit;

                        sampleValueTextView.setText(Html.fromHtml(resultString));
                        sampleValueTextView.setTextSize(38);
                        TooltipCompat.setTooltipText(sampleValueTextView, Html.fromHtml(resultString));

                        holder.containerLL.setBackgroundResource(R.drawable.info_background);

                        holder.overflowMenu.setBackgroundResource(R.drawable.already_analyzed_sample_numerical_analysis_row_background);

                    }
                    else if (position == 2) {

                        String resultString = "0.31 " + measureUnit;

                        sampleValueTextView.setText(Html.fromHtml(resultString));
                        sampleValueTextView.setTextSize(38);
                        TooltipCompat.setTooltipText(sampleValueTextView, Html.fromHtml(resultString));

                        holder.containerLL.setBackgroundResource(R.drawable.info_background);

                        holder.overflowMenu.setBackgroundResource(R.drawable.already_analyzed_sample_numerical_analysis_row_background);

                    } else {

                        FileLogger.error(TAG, "x < lower threshold");

                        String thresholdText = getString(R.string.x_smaller_low_threshold_text, AppConstants.convertToDefaultUnit(lowerThreshold) + "");
                        String thresholdTextConcentration = getString(R.string.x_smaller_low_threshold, AppConstants.convertToDefaultUnit(lowerThreshold) + "");
                        sampleValueTextView.setTextColor(Color.RED);

                        sampleValueTextView.setTextSize(24);

                        sampleValueTextView.setText(Html.fromHtml(thresholdText));

                        TooltipCompat.setTooltipText(sampleValueTextView, Html.fromHtml(thresholdText));
                    }

                } else {

                    // Rows past samplesCount get the "not yet analysed" backgrounds and the
                    // "samples not yet read" text.
                    holder.containerLL.setBackgroundResource(R.drawable.not_yet_analyzed_sample_numerical_analysis_row_background);

                    holder.overflowMenu.setBackgroundResource(R.drawable.not_yet_analyzed_sample_numerical_analysis_row_menu_background);

                    sampleValueTextView.setText(R.string.samples_not_yet_read);
                    sampleValueTextView.setTextSize(24);
                    TooltipCompat.setTooltipText(sampleValueTextView, getString(R.string.samples_not_yet_read));
                }
            } else {

                if (position < samplesCount) {
                    if (!AppConstants.TEST_MODE) {
                        // In parallel mode samplesCount can exceed the samples read so far; those
                        // rows skip this block and keep their inflated look.
                        if (calibrationSamples.size() > position) {
                            CalibrationSample currentCalibrationSample = calibrationSamples.get(position);
                            String dilution = currentCalibrationSample.getLabel();

                            // Direct kit: the result is the mean absorbance times a fixed factor
                            if (AppConstants.KIT_TYPE_DIRECT.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis())) {
                                // The result is the mean absorbance times DIRECT_FACTOR,
                                // multiplied again by the dilution below when one is set.
                                float x = currentCalibrationSample.getAMean() * AppConstants.DIRECT_FACTOR;
                                // The dilution is the sample's label. A non-numeric label is
                                // logged and ignored, which leaves x unscaled, and a label of "2"
                                // doubles x.
                                if (!"".equals(dilution)) {
                                    try {
                                        float dilutionToBeApplied = Float.parseFloat(dilution);
                                        FileLogger.debug(TAG, "TESTING LED MANAGEMENT Multiplying x * dilution = " + x + " * " + dilutionToBeApplied);
                                        x = x * dilutionToBeApplied;
                                        FileLogger.debug(TAG, "TESTING LED MANAGEMENT x = " + x);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                String resultString;
                                // The mg/l branch shows the converted float as is; the other
                                // branch pads a single decimal digit with a trailing zero.
                                if (measureUnit.equalsIgnoreCase("mg/l")) {
                                    float xTemporaryResult = AppConstants.convertToMgPerL(x);
                                    resultString = xTemporaryResult + " " + measureUnit;

                                    sampleValueTextView.setText(resultString);
                                    sampleValueTextView.setTextSize(38);
                                    TooltipCompat.setTooltipText(sampleValueTextView, resultString);
                                } else {
                                    // Pads to two decimal digits. For example, "1.5" becomes
                                    // "1.50", while "1.25" stays unchanged.
                                    String xTemporaryResult = AppConstants.convertToDefaultUnit(x) + "";
                                    if (xTemporaryResult.split("\\.")[1].length() == 1)
                                        xTemporaryResult += "0";
                                    resultString = xTemporaryResult + " " + measureUnit;

                                    sampleValueTextView.setText(resultString);
                                    sampleValueTextView.setTextSize(38);
                                    TooltipCompat.setTooltipText(sampleValueTextView, resultString);

                                }

                                // The thresholds are scaled by the same dilution as the result. An
                                // upper threshold of 10 with a dilution of "4" is checked as 40,
                                // so a diluted sample is judged in the same units as its result.
                                float upperThresholdToBeChecked = upperThreshold;
                                float lowerThresholdToBeChecked = lowerThreshold;
                                if (!"".equals(dilution)) {
                                    try {
                                        float dilutionToBeApplied = Float.parseFloat(dilution);
                                        upperThresholdToBeChecked = upperThreshold * dilutionToBeApplied;
                                        lowerThresholdToBeChecked = lowerThreshold * dilutionToBeApplied;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Float.compare(upper, x) < 0 means x is above the upper limit;
                                // the red message replaces the value text and its tooltip.
                                if (Float.compare(upperThresholdToBeChecked, x) < 0) {
                                    FileLogger.error(TAG, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + dilution + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; result = " + x + " is bigger [ERROR]");

                                    FileLogger.error(TAG, "x > upper threshold");

                                    resultString = getString(R.string.x_bigger_up_threshold_text, AppConstants.convertToDefaultUnit(upperThresholdToBeChecked) + "");

                                    sampleValueTextView.setTextColor(Color.RED);

                                    sampleValueTextView.setText(resultString);

                                    sampleValueTextView.setTextSize(24);

                                    TooltipCompat.setTooltipText(sampleValueTextView, resultString);
                                }

                                // The dilution line appears only when a label is set and is left
                                // empty otherwise.
                                if (!"".equals(dilution)) {
                                    dilutionFactorTextView.setText("D = " + dilution);
                                    TooltipCompat.setTooltipText(dilutionFactorTextView, "D = " + dilution);
                                }
                                // Float.compare(lower, x) > 0 means x is below the lower limit.
                                // This check runs after the upper check, so its message would
                                // replace the upper one if both held.
                                if (Float.compare(lowerThresholdToBeChecked, x) > 0) {
                                    FileLogger.error(TAG, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; dilution = " + dilution + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + x + " is smaller [ERROR]");

                                    FileLogger.error(TAG, "x < lower threshold");

                                    resultString = getString(R.string.x_smaller_low_threshold_text, AppConstants.convertToDefaultUnit(lowerThresholdToBeChecked) + "");

                                    sampleValueTextView.setTextColor(Color.RED);

                                    sampleValueTextView.setText(resultString);

                                    sampleValueTextView.setTextSize(24);

                                    TooltipCompat.setTooltipText(sampleValueTextView, resultString);
                                }
                            }
                            // LINE (y = mx + q) --> x = (y - q) / m
                            else if (calibrationEquationGrade == 1) {
                                try {
                                    // A parameter list with fewer than two entries or a
                                    // non-numeric entry throws here, which reaches the catch
                                    // below.
                                    float m = Float.parseFloat(calibrationEquationCurrentParametersSplit[0]);
                                    float q = Float.parseFloat(calibrationEquationCurrentParametersSplit[1]);
                                    float x = currentCalibrationSample.getAMean();
                                    x = (x - q) / m;

                                    FileLogger.debug(TAG, "------- Solving equation x = (" + currentCalibrationSample.getAMean() + " - " + q + ") / " + m + " : x = " + x);

                                    if (!"".equals(dilution)) {
                                        try {
                                            float dilutionToBeApplied = Float.parseFloat(dilution);
                                            FileLogger.debug(TAG, "TESTING LED MANAGEMENT Multiplying x * dilution = " + x + " * " + dilutionToBeApplied);
                                            x = x * dilutionToBeApplied;
                                            FileLogger.debug(TAG, "TESTING LED MANAGEMENT x = " + x);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    String kitType = ((ExecutorActivity) getActivity()).getCurrentAnalysis();
                                    FileLogger.debug(TAG, "kitType = " + kitType);
                                    // For IBU_ANALYSIS the solved value is multiplied by
                                    // SCALE_FACTOR after the dilution and before the unit
                                    // conversion.
                                    if (kitType.equals(AppConstants.IBU_ANALYSIS)) {
                                        FileLogger.debug(TAG, "Multiplying x by " + AppConstants.SCALE_FACTOR + ". Before: " + x);
                                        x = x * AppConstants.SCALE_FACTOR;
                                        FileLogger.debug(TAG, "Multiplying x by " + AppConstants.SCALE_FACTOR + ". After: " + x);

                                    }

                                    String resultString;
                                    if (measureUnit.equalsIgnoreCase("mg/l")) {
                                        float xTemporaryResult = AppConstants.convertToMgPerL(x);
                                        resultString = xTemporaryResult + " " + measureUnit;

                                        sampleValueTextView.setText(Html.fromHtml(resultString));
                                        sampleValueTextView.setTextSize(38);
                                        TooltipCompat.setTooltipText(sampleValueTextView, Html.fromHtml(resultString));
                                    } else {
                                        String xTemporaryResult = AppConstants.convertToDefaultUnit(x) + "";
                                        // A converted value printed without a "." (such as NaN)
                                        // has no second split part; the resulting exception is
                                        // caught below and shows the error dialog.
                                        if (xTemporaryResult.split("\\.")[1].length() == 1)
                                            xTemporaryResult += "0";
                                        resultString = xTemporaryResult + " " + measureUnit;

                                        sampleValueTextView.setText(Html.fromHtml(resultString));
                                        sampleValueTextView.setTextSize(38);
                                        TooltipCompat.setTooltipText(sampleValueTextView, Html.fromHtml(resultString));

                                    }

                                    // Used only to write the in-range log line below.
                                    boolean isWithinThresholds = true;

                                    float upperThresholdToBeChecked = upperThreshold;
                                    float lowerThresholdToBeChecked = lowerThreshold;
                                    if (!"".equals(dilution)) {
                                        try {
                                            float dilutionToBeApplied = Float.parseFloat(dilution);
                                            upperThresholdToBeChecked = upperThreshold * dilutionToBeApplied;
                                            lowerThresholdToBeChecked = lowerThreshold * dilutionToBeApplied;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // In this branch the thresholds are compared with x before
                                    // unit conversion, unlike the quadratic branch.
                                    if (Float.compare(upperThresholdToBeChecked, x) < 0) {
                                        FileLogger.error(TAG, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + dilution + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; result = " + x + " is bigger [ERROR]");
                                        isWithinThresholds = false;

                                        FileLogger.error(TAG, "x > upper threshold");

                                        resultString = getString(R.string.x_bigger_up_threshold_text, AppConstants.convertToDefaultUnit(upperThresholdToBeChecked) + "");

                                        sampleValueTextView.setTextColor(Color.RED);

                                        sampleValueTextView.setText(Html.fromHtml(resultString));

                                        sampleValueTextView.setTextSize(24);

                                        TooltipCompat.setTooltipText(sampleValueTextView, resultString);
                                    }

                                    if (!"".equals(dilution)) {
                                        dilutionFactorTextView.setText("D = " + dilution);
                                        TooltipCompat.setTooltipText(dilutionFactorTextView, "D = " + dilution);
                                    }
                                    if (Float.compare(lowerThresholdToBeChecked, x) > 0) {
                                        FileLogger.error(TAG, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; dilution = " + dilution + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + x + " is smaller [ERROR]");
                                        isWithinThresholds = false;

                                        FileLogger.error(TAG, "x < lower threshold");

                                        resultString = getString(R.string.x_smaller_low_threshold_text, AppConstants.convertToDefaultUnit(lowerThresholdToBeChecked) + "");

                                        sampleValueTextView.setTextColor(Color.RED);

                                        sampleValueTextView.setText(Html.fromHtml(resultString));

                                        sampleValueTextView.setTextSize(24);

                                        TooltipCompat.setTooltipText(sampleValueTextView, resultString);

                                    }

                                    if (isWithinThresholds) {
                                        FileLogger.error(TAG, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; lowerThreshold = " + lowerThreshold + " ; dilution = " + dilution + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + x + " is between thresholds [OK]");
                                    }

                                    // In serial mode only the last read row saves its equation,
                                    // while in parallel mode every bound row saves its own;
                                    // because binding can repeat, saveEquation can be called more
                                    // than once for the same position.
                                    if (position == (samplesCount - 1) || !numericalAnalysisRootFragment.isSerial()) {
                                        if (kitType.equals(AppConstants.IBU_ANALYSIS))
                                            numericalAnalysisRootFragment.saveEquation(position, "x = (" + currentCalibrationSample.getAMean() + " - " + q + " / " + m + ") * " + AppConstants.SCALE_FACTOR + " : x = " + x);
                                        else
                                            numericalAnalysisRootFragment.saveEquation(position, "x = (" + currentCalibrationSample.getAMean() + " - " + q + " / " + m + ") : x = " + x);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(R.string.error_during_analysis_final_step)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    getActivity().finish();
                                                }
                                            });
                                    builder.create().show();
                                }
                            } else if (calibrationEquationGrade == 2) {
                                try {

                                    float a = Float.parseFloat(calibrationEquationCurrentParametersSplit[0]);
                                    float b = Float.parseFloat(calibrationEquationCurrentParametersSplit[1]);
                                    float c = Float.parseFloat(calibrationEquationCurrentParametersSplit[2]);
                                    // Moves y into the constant term, so the equation becomes a·x²
                                    // + b·x + (c − y) = 0. With c = 0 and y = 4 the new c is −4.
                                    c -= currentCalibrationSample.getAMean();

                                    // Both roots of the quadratic formula. With a = 1, b = 0 and c
                                    // = −4, the discriminant is 16, x1 = 2 and x2 = −2. A negative
                                    // discriminant makes the square root NaN.
                                    float x1 = (-1.0f * b + (float) Math.sqrt((float) Math.pow(b, 2) - (4 * a * c * 1))) / (2 * a);
                                    float x2 = (-1.0f * b - (float) Math.sqrt((float) Math.pow(b, 2) - (4 * a * c * 1))) / (2 * a);
                                    float x = 0;

                                    String kitType = ((ExecutorActivity) getActivity()).getCurrentAnalysis();

                                    FileLogger.debug(TAG, "------- Solving equation 0 = " + a + " * x^2 + " + b + " * x + " + c + " : x(+) = " + x1 + " ; x(-) = " + x2);


                                    // The dilution scales both roots before one is chosen, so the
                                    // choice is made between scaled values.
                                    if (!"".equals(dilution)) {
                                        try {
                                            float dilutionToBeApplied = Float.parseFloat(dilution);
                                            FileLogger.debug(TAG, "TESTING LED MANAGEMENT Multiplying x1 * dilution = " + x1 + " * " + dilutionToBeApplied + " and x2 * dilution = " + x2 + " * " + dilutionToBeApplied);
                                            x1 = x1 * dilutionToBeApplied;
                                            x2 = x2 * dilutionToBeApplied;
                                            FileLogger.debug(TAG, "TESTING LED MANAGEMENT Multiplying x1 = " + x1 + " ; x2 = " + x2);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    FileLogger.debug(TAG, "kitType = " + kitType);

                                    // AppConstants.computeSolution picks the value to keep from
                                    // the two roots according to the kit type.
                                    x = AppConstants.computeSolution(kitType, x1, x2);

                                    if (kitType.equals(AppConstants.IBU_ANALYSIS)) {
                                        FileLogger.debug(TAG, "Multiplying solution by " + AppConstants.SCALE_FACTOR + ". Before: " + x);
                                        x = x * AppConstants.SCALE_FACTOR;
                                        FileLogger.debug(TAG, "Multiplying solution by " + AppConstants.SCALE_FACTOR + ". After: " + x);
                                    }

                                    // The thresholds are checked against the converted value
                                    String resultString;
                                    float xTemporaryResult;
                                    if (measureUnit.equalsIgnoreCase("mg/l")) {
                                        xTemporaryResult = AppConstants.convertToMgPerL(x);
                                        resultString = xTemporaryResult + " " + measureUnit;

                                        sampleValueTextView.setText(Html.fromHtml(resultString));
                                        sampleValueTextView.setTextSize(38);
                                        TooltipCompat.setTooltipText(sampleValueTextView, Html.fromHtml(resultString));
                                    } else {
                                        xTemporaryResult = AppConstants.convertToDefaultUnit(x);

                                        String xTemporaryResultString = xTemporaryResult + "";

                                        if (xTemporaryResultString.split("\\.")[1].length() == 1)
                                            xTemporaryResultString += "0";

                                        resultString = xTemporaryResultString + " " + measureUnit;

                                        sampleValueTextView.setText(Html.fromHtml(resultString));
                                        sampleValueTextView.setTextSize(38);
                                        TooltipCompat.setTooltipText(sampleValueTextView, Html.fromHtml(resultString));
                                    }

                                    // The dilution scales the thresholds as in the line branch,
                                    // but they are compared with xTemporaryResult, the value after
                                    // unit conversion.
                                    float upperThresholdToBeChecked = upperThreshold;
                                    float lowerThresholdToBeChecked = lowerThreshold;
                                    if (!"".equals(dilution)) {
                                        try {
                                            float dilutionToBeApplied = Float.parseFloat(dilution);
                                            upperThresholdToBeChecked = upperThreshold * dilutionToBeApplied;
                                            lowerThresholdToBeChecked = lowerThreshold * dilutionToBeApplied;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (Float.compare(upperThresholdToBeChecked, xTemporaryResult) < 0) {
                                        FileLogger.error(TAG, "THRESHOLDS_TEST upperThreshold = " + upperThreshold + " ; dilution = " + dilution + " ; upperThresholdToBeChecked = " + upperThresholdToBeChecked + " ; result = " + xTemporaryResult + " is bigger [ERROR]");

                                        FileLogger.error(TAG, "x > upper threshold");

                                        resultString = getString(R.string.x_bigger_up_threshold_text, AppConstants.convertToDefaultUnit(upperThresholdToBeChecked) + "");

                                        sampleValueTextView.setTextColor(Color.RED);

                                        sampleValueTextView.setText(Html.fromHtml(resultString));

                                        sampleValueTextView.setTextSize(24);

                                        TooltipCompat.setTooltipText(sampleValueTextView, resultString);
                                    }

                                    if (!"".equals(dilution)) {
                                        dilutionFactorTextView.setText("D = " + dilution);
                                        TooltipCompat.setTooltipText(dilutionFactorTextView, "D = " + dilution);
                                    }
                                    if (Float.compare(lowerThresholdToBeChecked, xTemporaryResult) > 0) {
                                        FileLogger.error(TAG, "THRESHOLDS_TEST lowerThreshold = " + lowerThreshold + " ; dilution = " + dilution + " ; lowerThresholdToBeChecked = " + lowerThresholdToBeChecked + " ; result = " + xTemporaryResult + " is smaller [ERROR]");

                                        FileLogger.error(TAG, "x < lower threshold");

                                        resultString = getString(R.string.x_smaller_low_threshold_text, AppConstants.convertToDefaultUnit(lowerThresholdToBeChecked) + "");

                                        sampleValueTextView.setTextColor(Color.RED);

                                        sampleValueTextView.setText(Html.fromHtml(resultString));

                                        sampleValueTextView.setTextSize(24);

                                        TooltipCompat.setTooltipText(sampleValueTextView, resultString);

                                    }

                                    // The saved text uses c after the absorbance was subtracted
                                    // and the roots after dilution scaling.
                                    if (position == (samplesCount - 1) || !numericalAnalysisRootFragment.isSerial()) {
                                        if (kitType.equals(AppConstants.IBU_ANALYSIS))
                                            numericalAnalysisRootFragment.saveEquation(position, "0 = " + a + " * x^2 + " + b + " * x + " + c + " : x(+) * " + AppConstants.SCALE_FACTOR + " = " + x1 + " ; x(-) = " + x2);
                                        else
                                            numericalAnalysisRootFragment.saveEquation(position, "0 = " + a + " * x^2 + " + b + " * x + " + c + " : x(+) = " + x1 + " ; x(-) = " + x2);
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(R.string.error_during_analysis_final_step)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    getActivity().finish();
                                                }
                                            });
                                    builder.create().show();
                                }

                            } else {
                                // A non-direct kit whose stored grade is neither 1 nor 2 has no
                                // equation to solve, so the user is asked for one; the dialog's OK
                                // button calls updateView, which binds the rows again.
                                requestCalibrationParameters();
                            }

                            // Reached after any of the branches above, including one that only
                            // opened the parameter dialog.
                            holder.containerLL.setBackgroundResource(R.drawable.info_background);
                            holder.overflowMenu.setBackgroundResource(R.drawable.already_analyzed_sample_numerical_analysis_row_background);
                        }
                    } else {

                        // In TEST_MODE the value is taken from a fixed array per analysis name,
                        // indexed by the row position; a position beyond that array's length
                        // throws, and an unknown analysis name shows "0".
                        String results = "";

                        String currentAnalysis = ((ExecutorActivity) getActivity()).getCurrentAnalysis();

                        switch (currentAnalysis) {
                            case "CHLORIDES_BEER":
                                results = AppConstants.CHLORIDES_VALUES[position];
                                break;
                            case "SULPHATE_BEER":
                                results = AppConstants.SULPHATE_VALUES[position];
                                break;
                            case "BICARBONATES_BEER":
                                results = AppConstants.BICARBONATES_VALUES[position];
                                break;
                            case "ACETIC_ACID_BEER":
                                results = AppConstants.ACETIC_ACID_VALUES[position];
                                break;
                            case "TOTAL_SUGARS_BEER":
                                results = AppConstants.TOTAL_SUGARS_VALUES[position];
                                break;
                            case "TOTAL_SO2_BEER":
                                results = AppConstants.TOTAL_SO2_VALUES[position];
                                break;
                            case "GLUCOSE_FRUCTOSE_SUCROSE_BEER":
                                results = AppConstants.GLUCOSE_FRUCTOSE_SUCROSE_VALUES[position];
                                break;
                            case "APA_ORGANIC_BEER":
                                results = AppConstants.APA_ORGANIC_VALUES[position];
                                break;
                            case "CALCIUM_BEER":
                                results = AppConstants.CALCIUM_VALUES[position];
                                break;
                            case "IBU_BEER":
                                results = AppConstants.IBU_VALUES[position];
                                break;
                            case "ETHANOL_BEER":
                                results = AppConstants.ETHANOL_VALUES[position];
                                break;
                            case "L_LACTIC_ACID_BEER":
                                results = AppConstants.L_LACTIC_ACID_VALUES[position];
                                break;
                            case "POTASSIUM_BEER":
                                results = AppConstants.POTASSIUM_VALUES[position];
                                break;
                            default:
                                results = "0";

                        }

                        String resultString = results + " " + measureUnit;
                        sampleValueTextView.setTextSize(38);
                        sampleValueTextView.setText(Html.fromHtml(resultString));
                        holder.containerLL.setBackgroundResource(R.drawable.info_background);
                        holder.overflowMenu.setBackgroundResource(R.drawable.already_analyzed_sample_numerical_analysis_row_background);
                    }
                } else {

                    holder.containerLL.setBackgroundResource(R.drawable.not_yet_analyzed_sample_numerical_analysis_row_background);

                    holder.overflowMenu.setBackgroundResource(R.drawable.not_yet_analyzed_sample_numerical_analysis_row_menu_background);

                    sampleValueTextView.setText(R.string.samples_not_yet_read);
                    // Resets the colour to black so that a row turning back to "not yet read"
                    // loses any red it had before.
                    sampleValueTextView.setTextColor(Color.BLACK);
                    sampleValueTextView.setTextSize(24);
                    TooltipCompat.setTooltipText(sampleValueTextView, getString(R.string.samples_not_yet_read));
                }
            }

            // The tag records the position this holder was bound for; the menu actions read it
            // when they are clicked.
            holder.overflowMenu.setTag(position);

            // Tints the menu icon while it is pressed, and on a tap opens a themed popup whose two
            // actions pass the tagged position to the root fragment to edit tags or delete that
            // sample.
            holder.overflowMenu.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            ((ImageView) v).getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            ImageView v2 = (ImageView) v;
                            v2.getBackground().clearColorFilter();
                            v2.invalidate();
                            break;
                        }
                    }

                    if (gestureDetector.onTouchEvent(event)) {

                        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.OverflowPopupMenu);
                        PopupMenu popupMenu = new PopupMenu(wrapper, v);

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.sample_tags:
                                        numericalAnalysisRootFragment.askForTags((int) holder.overflowMenu.getTag());
                                        return true;
                                    case R.id.delete_sample:
                                        numericalAnalysisRootFragment.removeSampleFromResultsStep((int) holder.overflowMenu.getTag());
                                        return true;
                                }

                                return true;
                            }
                        });

                        popupMenu.inflate(R.menu.numerical_analysis_results_overflow_menu_options);
                        popupMenu.show();
                        return true;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Reloads everything binding needs: the root's calibration samples, the grade and parameters
     * from SharedPreferences and lambda. It then appends one row per planned sample, so the caller
     * must clear the rows first, as updateView does, to avoid duplicates.
     */
    private void compileResults() {

        calibrationSamples = numericalAnalysisRootFragment.getCalibrationSamples();

        // Reading equation parameters from SharedPreferences
        calibrationEquationGrade = sharedPref.getInt(getActivity().getResources().getString(R.string.calibration_equation_grade_shared_pref), AppConstants.DEFAULT_CALIBRATION_GRADE);
        String parametersString = sharedPref.getString(getActivity().getResources().getString(R.string.calibration_equation_params_shared_pref), "");
        // Splitting on "_" turns "a_b_c" into three parameter strings, and a one-value string
        // gives a one-element array.
        calibrationEquationCurrentParametersSplit = parametersString.split("_");

        lambda = ((ExecutorActivity) getActivity()).getFragmentScore();

        FileLogger.debug(TAG, "-------- Eq. parameters: grade = " + calibrationEquationGrade + " ; parameters = " + parametersString + " ; lambda = " + lambda);

        sampleNames = numericalAnalysisRootFragment.getCurrentCalibrationSampleNames();

        // The loop uses the planned sample count, so sampleNames must hold at least that many
        // names, or get(i) throws.
        for (int i = 0; i < numericalAnalysisRootFragment.getSamplesNumber(); i++) {
            FileLogger.debug(TAG, "Creating sample " + (i + 1) + " / " + numericalAnalysisRootFragment.getSamplesNumber() + " in list...");
            AdvancedTemporalReadingStep8ListRowsElement currentEntry = new AdvancedTemporalReadingStep8ListRowsElement(sampleNames.get(i));
            mComposerReadSampleSampleListRowsManager.addSampleToBottom(currentEntry);
        }

        // Values are computed at bind time, so this notification is what makes the new grade and
        // parameters appear.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Assembles the analysis summary as a JSON object whose fields are mostly strings and whose
     * "results" field holds the per-sample array serialized again as text. It reads
     * selectedExperimentCategoryId, analysisTypesToBePerformed and savedDate, which saveData sets
     * before calling it.
     */
    private String createFinalResults() {

        String kitType = "BEER";
        // Category 2 maps to WINE, 3 to OIL, 5 to STRESSED COWS, and 4 as well as every other id
        // to BEER.
        switch (selectedExperimentCategoryId) {
            case 2:
                kitType = "WINE";
                break;
            case 3:
                kitType = "OIL";
                break;
            case 4:
                kitType = "BEER";
                break;
            case 5:
                kitType = "STRESSED COWS";
                break;
            default:
                kitType = "BEER";
        }

        String analysisList = "";

        // Quotes each type and separates them with ", ". For example, ["A", "B"] becomes "A", "B"
        // with the quotes included, and an empty list gives an empty string.
        for (int i = 0; i < analysisTypesToBePerformed.size(); i++) {
            analysisList += "\"" + analysisTypesToBePerformed.get(i) + "\"";
            if (i < (analysisTypesToBePerformed.size() - 1))
                analysisList += ", ";
        }

        FileLogger.debug(TAG, "LOCATION_UPDATED: location retrieved in createFinalResults(): lat = " + AppConstants.getLatitude() + " ; lon = " + AppConstants.getLongitude());

        String locationString = "lat: " + AppConstants.getLatitude() + ", lon: " + AppConstants.getLongitude();

        String exponentialMean = "" + sharedPref.getInt("led1", 0);
        String gaussianMean = "" + sharedPref.getInt("led2", 0);
        String gaussianStdDev = "" + sharedPref.getInt("led3", 0);
        String triangularMode = "" + sharedPref.getInt("led4", 0);
        String exponentialRate = "" + sharedPref.getInt("led5", 0);
        String remainingMeasures =  "" + sharedPref.getInt("led6", 0);
        String triangularMin =  "" + sharedPref.getInt("led7", 0);
        String triangularMax =  "" + sharedPref.getInt("led8", 0);
        String gaussianLowerThreshold = "" + sharedPref.getInt("led9", 0);
        String gaussianUpperThreshold =  "" + sharedPref.getInt("led10", 0);
        int validLedNum =  sharedPref.getInt("led11", 0);
        int discardedLedNum =  sharedPref.getInt("led12", 0);

        String activeWavelengths = "";

        String exposureTime = "" + sharedPref.getFloat(executorActivity.getResources().getString(R.string.exposition_shared_pref), 250.0f);
        String averaging = "" + sharedPref.getInt(executorActivity.getResources().getString(R.string.average_shared_pref), 25);
        String gain = "" + sharedPref.getBoolean(executorActivity.getResources().getString(R.string.gain_shared_pref), true);

        ArrayList<String> channelLabels = AppConstants.getChannelLabels(getActivity());

        for (int i = 0; i < channelLabels.size(); i++) {
            activeWavelengths += channelLabels.get(i);
            if (i < (channelLabels.size() - 1))
                activeWavelengths += ", ";
        }

        String fitType = "";

        // Step index 1 names a line fit and 2 a quadratic fit; any other index leaves the type
        // empty.
        switch (executorActivity.getStepIndex()) {
            case 1:
                fitType = "line";
                break;
            case 2:
                fitType = "quadratic";
                break;
        }

        String dilutions = "";

        ArrayList<String> dilutionsList = AppConstants.getDilutions();

        for (int i = 0; i < dilutionsList.size(); i++) {
            dilutions += dilutionsList.get(i);
            if (i < (dilutionsList.size() - 1))
                dilutions += ", ";
        }

        String equationParameters = sharedPref.getString(getActivity().getResources().getString(R.string.calibration_equation_params_shared_pref), "");
        String calibrationCurveString = "";
        if (equationParameters != null) {
            // Turns the stored parameters into a list. With fitType "line" and "2_0.1", the result
            // is type: "line", params: [2, 0.1].
            calibrationCurveString = "type: \"" + fitType + "\", params: [" + equationParameters.replace("_", ", ") + "]";
        }
        else
            calibrationCurveString = "type: \"\", params: []";

        String kitSerialNumber = executorActivity.getKitSerial();
        String kitLevelNumber = kitSerialNumber;
        // Without a kit serial the bestBefore field receives the current timestamp; otherwise it
        // receives the serial itself.
        String bestBeforeField = "".equals(kitSerialNumber) ? AppConstants.timestamp() : kitLevelNumber;

        String kitString = "type: \"" + executorActivity.getCurrentAnalysis() + "\", batch: \"" + executorActivity.getReagentLot() + "\", box: \"" + executorActivity.getCalibrationCode() + "\", bestBefore: \"" + bestBeforeField + "\"";

        FileLogger.debug(TAG, "calibrationSamples.size() = " + calibrationSamples.size());

        // Must run before the join below, which reads the resultsStrings it fills.
        parseResultsToCreateFinalResults();

        String resultsJson = "";
        StringBuilder resultsJsonBuilder = new StringBuilder();
        // Joins the entries with ", " and wraps them in brackets to form a JSON array text; every
        // entry must be a valid JSON object, or the Gson parse below throws.
        for (int k = 0; k < resultsStrings.size(); k++) {
            resultsJsonBuilder.append(resultsStrings.get(k));

            if (k < (resultsStrings.size() - 1))
                resultsJsonBuilder.append(", ");

        }

        resultsJson = "[" + resultsJsonBuilder + "]";

        JsonArray jsonArray = gson.fromJson(resultsJson, JsonArray.class);

        // addProperty replaces an existing "date" key, so every entry ends up with savedDate even
        // if it already carried a date.
        for (JsonElement jsonElement : jsonArray) {
            jsonElement.getAsJsonObject().addProperty("date", savedDate);
        }

        StringBuilder mResultsJsonBuilder = new StringBuilder(gson.toJson(jsonArray));

        String nameString = executorActivity.getDeviceName();

        // An empty device name is replaced by the default analysis name.
        if ("".equals(nameString)) nameString = getString(R.string.analysis_name_default);

        String thresholdsString = "upperThreshold: " + executorActivity.getMeasuredValue() + ", lowerThreshold: " + executorActivity.getFragmentWeight();

        JsonObject object = new JsonObject();

        object.addProperty("name", nameString);
        object.addProperty("place", executorActivity.getKitType());
        object.addProperty("date", savedDate);
        object.addProperty("operator", dataSource.getCurrentUser().getmUsername());
        object.addProperty("kind", kitType);
        object.addProperty("types", analysisList);
        object.addProperty("location", locationString);
        object.addProperty("kit", kitString);
        object.addProperty("calibration", calibrationCurveString);
        object.addProperty("thresholds", thresholdsString);
        // "results" is added as a string property, so the array appears in the output as an
        // escaped string rather than as a nested JSON array.
        object.addProperty("results", mResultsJsonBuilder.toString());

        return gson.toJson(object);
    }

    // Escapes a value so that it can be placed inside a JSON string literal
    private String escapeJsonValue(String value) {
        String quoted = gson.toJson(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Rebuilds resultsStrings with one JSON object text per read calibration sample, using the
     * same solving rules as onBindViewHolder but without threshold checks or two-digit padding. A
     * sample that fails to solve gets an empty value and is still listed.
     */
    private void parseResultsToCreateFinalResults() {
        resultsStrings.clear();
        for (int i = 0; i < calibrationSamples.size(); i++) {
            CalibrationSample currentCalibrationSample = calibrationSamples.get(i);
            String dilution = currentCalibrationSample.getLabel();
            String resultStr = "";

            // Direct kit: the result is the mean absorbance times a fixed factor
            if (AppConstants.KIT_TYPE_DIRECT.equals(((ExecutorActivity) getActivity()).getCurrentAnalysis())) {
                float x = currentCalibrationSample.getAMean() * AppConstants.DIRECT_FACTOR;
                if (!"".equals(dilution)) {
                    try {
                        float dilutionToBeApplied = Float.parseFloat(dilution);
                        FileLogger.debug(TAG, "TESTING LED MANAGEMENT Multiplying x * dilution = " + x + " * " + dilutionToBeApplied);
                        x = x * dilutionToBeApplied;
                        FileLogger.debug(TAG, "TESTING LED MANAGEMENT x = " + x);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Unlike the displayed value, this text is not padded, so 1.5 stays "1.5".
                String mxResultStr = "";
                if (measureUnit.equalsIgnoreCase("mg/l")) {
                    float xTemporaryResult = AppConstants.convertToMgPerL(x);
                    mxResultStr = xTemporaryResult + "";
                } else {
                    String xTemporaryResult = AppConstants.convertToDefaultUnit(x) + "";
                    mxResultStr = xTemporaryResult + "";
                }
                resultStr = mxResultStr;
            }
            // LINE (y = mx + q) --> x = (y - q) / m
            else if (calibrationEquationGrade == 1) {
                try {

                    // A missing or non-numeric parameter throws here, and the catch records an
                    // empty value instead of showing a dialog.
                    float m = Float.parseFloat(calibrationEquationCurrentParametersSplit[0]);
                    float q = Float.parseFloat(calibrationEquationCurrentParametersSplit[1]);
                    float x = currentCalibrationSample.getAMean();
                    x = (x - q) / m;

                    FileLogger.debug(TAG, "------- Solving equation x = (" + currentCalibrationSample.getAMean() + " - " + q + ") / " + m + " : x = " + x);

                    if (!"".equals(dilution)) {
                        try {
                            float dilutionToBeApplied = Float.parseFloat(dilution);
                            FileLogger.debug(TAG, "TESTING LED MANAGEMENT Multiplying x * dilution = " + x + " * " + dilutionToBeApplied);
                            x = x * dilutionToBeApplied;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String kitType = ((ExecutorActivity) getActivity()).getCurrentAnalysis();
                    FileLogger.debug(TAG, "kitType = " + kitType);
                    if (kitType.equals(AppConstants.IBU_ANALYSIS)) {
                        FileLogger.debug(TAG, "Multiplying x by " + AppConstants.SCALE_FACTOR + ". Before: " + x);
                        x = x * AppConstants.SCALE_FACTOR;
                        FileLogger.debug(TAG, "Multiplying x by " + AppConstants.SCALE_FACTOR + ". After: " + x);

                    }

                    String mxResultStr = "";
                    if (measureUnit.equalsIgnoreCase("mg/l")) {
                        float xTemporaryResult = AppConstants.convertToMgPerL(x);
                        mxResultStr = xTemporaryResult + "";
                    } else {
                        String xTemporaryResult = AppConstants.convertToDefaultUnit(x) + "";
                        mxResultStr = xTemporaryResult + "";
                    }
                    resultStr = mxResultStr;
                } catch (Exception e) {
                    e.printStackTrace();
                    resultStr = "";
                }
            } else if (calibrationEquationGrade == 2) {
                try {

                    float a = Float.parseFloat(calibrationEquationCurrentParametersSplit[0]);
                    float b = Float.parseFloat(calibrationEquationCurrentParametersSplit[1]);
                    float c = Float.parseFloat(calibrationEquationCurrentParametersSplit[2]);
                    // The equation becomes a·x² + b·x + (c − y) = 0, the same form that
                    // onBindViewHolder solves.
                    c -= currentCalibrationSample.getAMean();

                    float x1 = (-1.0f * b + (float) Math.sqrt((float) Math.pow(b, 2) - (4 * a * c * 1))) / (2 * a);
                    float x2 = (-1.0f * b - (float) Math.sqrt((float) Math.pow(b, 2) - (4 * a * c * 1))) / (2 * a);
                    float x = 0;

                    String kitType = ((ExecutorActivity) getActivity()).getCurrentAnalysis();

                    FileLogger.debug(TAG, "------- Solving equation 0 = " + a + " * x^2 + " + b + " * x + " + c + " : x(+) = " + x1 + " ; x(-) = " + x2);


                    if (!"".equals(dilution)) {
                        try {
                            float dilutionToBeApplied = Float.parseFloat(dilution);
                            FileLogger.debug(TAG, "TESTING LED MANAGEMENT Multiplying x1 * dilution = " + x1 + " * " + dilutionToBeApplied + " and x2 * dilution = " + x2 + " * " + dilutionToBeApplied);
                            x1 = x1 * dilutionToBeApplied;
                            x2 = x2 * dilutionToBeApplied;
                            FileLogger.debug(TAG, "TESTING LED MANAGEMENT Multiplying x1 = " + x1 + " ; x2 = " + x2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String mxResultStr = "";

                    FileLogger.debug(TAG, "kitType = " + kitType);

                    // The root is chosen after dilution scaling, exactly as on screen, so the
                    // saved value matches the displayed one apart from padding and threshold
                    // messages.
                    x = AppConstants.computeSolution(kitType, x1, x2);

                    if (kitType.equals(AppConstants.IBU_ANALYSIS)) {
                        FileLogger.debug(TAG, "Multiplying solution by " + AppConstants.SCALE_FACTOR + ". Before: " + x);
                        x = x * AppConstants.SCALE_FACTOR;
                        FileLogger.debug(TAG, "Multiplying solution by " + AppConstants.SCALE_FACTOR + ". After: " + x);
                    }

                    if (measureUnit.equalsIgnoreCase("mg/l")) {
                        float xTemporaryResult = AppConstants.convertToMgPerL(x);
                        mxResultStr = xTemporaryResult + "";
                    } else {
                        float xTemporaryResult = AppConstants.convertToDefaultUnit(x);
                        String xTemporaryResultString = xTemporaryResult + "";

                        mxResultStr = xTemporaryResultString + "";
                    }
                    resultStr = mxResultStr;
                } catch (Exception e) {
                    e.printStackTrace();
                    resultStr = "";
                }
            }

            String samplePropertiesString = "";
            String resultsJson = "";

            // The stored step results are parsed again for every sample; getBleConnection() must
            // still return the metadata object that saveData found.
            String savedMeasuredValues = ((ExecutorActivity) getActivity()).getBleConnection().getResultsJson();

            Type arrayListType = new TypeToken<ArrayList<StepResult>>() {
            }.getType();

            ArrayList<StepResult> spectrumRecords = new Gson().fromJson(savedMeasuredValues, arrayListType);

            ArrayList<SampleTag> sampleTags = null;

            // The loop does not stop at the first match, so when several records share the
            // sample's name, the tags of the last one win.
            for (int j = 0; j < spectrumRecords.size(); j++) {
                StepResult currentSpectrumRecord = spectrumRecords.get(j);

                if (currentSpectrumRecord.getSampleName() != null && currentSpectrumRecord.getSampleName().equals(currentCalibrationSample.getSampleId())) {
                    sampleTags = currentSpectrumRecord.getTags();
                }
            }

            // Each tag becomes {"key": …, "value": …}, with both parts escaped and the objects
            // separated by ", ". With no matching record the tags array stays empty.
            if (sampleTags != null) {
                samplePropertiesString = "";
                for (SampleTag sampleTag : sampleTags) {
                    String sampleTagKey = sampleTag.getKey();
                    String sampleTagValue = sampleTag.getValue();

                    if (!"".equals(samplePropertiesString))
                        samplePropertiesString += ", ";

                    samplePropertiesString += "{\"key\": \"" + escapeJsonValue(sampleTagKey) + "\", \"value\": \"" + escapeJsonValue(sampleTagValue) + "\"}";
                }

            }

            if (!AppConstants.TEST_MODE) {
                // Only the name is escaped; the value, unit, wavelength and date are inserted as
                // they are, so the JSON stays valid only if they contain no quote or backslash.
                resultsJson = "{\"name\": \"" + escapeJsonValue(currentCalibrationSample.getSampleId()) + "\", \"numerical\": { \"value\": \"" + resultStr + "\", \"unit\": \"" + executorActivity.getFragmentCaption() + "\", \"lambda\": \"" + currentCalibrationSample.getWavelength() + "\"}, \"tags\": [" + samplePropertiesString + "], \"date\": \"" + savedDate + "\"}";
            } else {
                // In TEST_MODE the value comes from the per-analysis fixed array at the sample's
                // index, with "0" for an unknown analysis name.
                String results = "";

                String currentAnalysis = ((ExecutorActivity) getActivity()).getCurrentAnalysis();

                switch (currentAnalysis) {
                    case "CHLORIDES_BEER":
                        results = AppConstants.CHLORIDES_VALUES[i];
                        break;
                    case "SULPHATE_BEER":
                        results = AppConstants.SULPHATE_VALUES[i];
                        break;
                    case "BICARBONATES_BEER":
                        results = AppConstants.BICARBONATES_VALUES[i];
                        break;
                    case "ACETIC_ACID_BEER":
                        results = AppConstants.ACETIC_ACID_VALUES[i];
                        break;
                    case "TOTAL_SUGARS_BEER":
                        results = AppConstants.TOTAL_SUGARS_VALUES[i];
                        break;
                    case "TOTAL_SO2_BEER":
                        results = AppConstants.TOTAL_SO2_VALUES[i];
                        break;
                    case "GLUCOSE_FRUCTOSE_SUCROSE_BEER":
                        results = AppConstants.GLUCOSE_FRUCTOSE_SUCROSE_VALUES[i];
                        break;
                    case "APA_ORGANIC_BEER":
                        results = AppConstants.APA_ORGANIC_VALUES[i];
                        break;
                    case "CALCIUM_BEER":
                        results = AppConstants.CALCIUM_VALUES[i];
                        break;
                    case "IBU_BEER":
                        results = AppConstants.IBU_VALUES[i];
                        break;
                    case "ETHANOL_BEER":
                        results = AppConstants.ETHANOL_VALUES[i];
                        break;
                    case "L_LACTIC_ACID_BEER":
                        results = AppConstants.L_LACTIC_ACID_VALUES[i];
                        break;
                    case "POTASSIUM_BEER":
                        results = AppConstants.POTASSIUM_VALUES[i];
                        break;
                    default:
                        results = "0";

                }

                resultsJson = "{\"name\": \"" + escapeJsonValue(currentCalibrationSample.getSampleId()) + "\", \"numerical\": { \"value\": \"" + results + "\", \"unit\": \"" + executorActivity.getFragmentCaption() + "\", \"lambda\": \"" + currentCalibrationSample.getWavelength() + "\"}, \"tags\": [" + samplePropertiesString + "], \"date\": \"" + savedDate + "\"}";
            }

            // resultsStrings is cleared at the start of each call, so it holds only the current
            // samples. contains() skips only an entry whose text is identical, date included.
            if (!resultsStrings.contains(resultsJson))
                resultsStrings.add(resultsJson);
        }
    }

    /**
     * Clears the rows, recompiles them from the root fragment and the stored equation, and in
     * serial mode refreshes the title and the next button for the new count. The root fragment
     * calls it after each read, and the parameter dialog calls it after new parameters are saved.
     */
    public void updateView() {

        // Clearing first keeps compileResults from appending a second copy of every row.
        mComposerReadSampleSampleListRowsManager.removeAllSamples();

        try {
            compileResults();

            if (numericalAnalysisRootFragment.isSerial()) {
                String samplesTitleText;

                samplesTitleText = getString(R.string.instruction_3_part_1, numericalAnalysisRootFragment.getCalibrationSamples().size());

                if (numericalAnalysisRootFragment.getCalibrationSamples().size() < numericalAnalysisRootFragment.getSamplesNumber()) {
                    // Shows next again, because samples can be removed and the count can drop
                    // below the planned number.
                    nextButton.setVisibility(View.VISIBLE);
                    samplesTitleText += " " + getString(R.string.instruction_3_part_2);
                } else {
                    nextButton.setVisibility(View.GONE);
                    samplesTitleText += " " + getString(R.string.instruction_3_part_3);
                }

                samplesTitle.setText(samplesTitleText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Owns the row list that the adapter displays; none of its changes notify the RecyclerView, so
     * callers must call notifyDataSetChanged afterwards.
     */
    class AdvancedTemporalReadingStep8ListRowsManager {
        private ArrayList<AdvancedTemporalReadingStep8ListRowsElement> sampleList = null;

        public AdvancedTemporalReadingStep8ListRowsManager() {
            this.sampleList = new ArrayList<>();
        }

        public void addSampleToBottom(AdvancedTemporalReadingStep8ListRowsElement sample) {
            this.sampleList.add(sample);
        }

        public void addSampleToHead(AdvancedTemporalReadingStep8ListRowsElement sample) {
            // Inserting at index 0 moves every row down by one position, which changes the
            // position each row is bound for.
            this.sampleList.add(0, sample);
        }

        public void replaceSample(int index, AdvancedTemporalReadingStep8ListRowsElement sample) {
            // The index must already exist, or ArrayList.set throws.
            this.sampleList.set(index, sample);
        }

        public void removeSample(AdvancedTemporalReadingStep8ListRowsElement sample) {
            // The element class does not override equals, so only the same instance is removed.
            this.sampleList.remove(sample);
        }

        public void removeSampleByPosition(int position) {
            this.sampleList.remove(position);
        }

        public void removeAllSamples() {
            this.sampleList.clear();
        }

        /**
         * Appends to the end, like addSampleToBottom.
         */
        public void addSample(AdvancedTemporalReadingStep8ListRowsElement sample) {
            this.sampleList.add(sample);
        }

        public ArrayList<AdvancedTemporalReadingStep8ListRowsElement> getSampleList() {
            return sampleList;
        }

    }

    /**
     * Opens a non-cancelable dialog that asks for the calibration equation. Choosing a grade saves
     * it at once and rebuilds one numeric field per parameter plus an OK button; OK stores the
     * parameters joined by "_", refreshes the list through updateView and closes the dialog.
     */
    private void requestCalibrationParameters() {

        final Dialog dialog1 = new Dialog(getActivity());
        dialog1.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);

        dialog1.setContentView(R.layout.calibration_params_missing_so_request_them);
        // Back and outside taps are ignored, so the OK button built in the spinner listener is the
        // only way to close the dialog.
        dialog1.setCancelable(false);

        final LinearLayout calibrationOptions = (LinearLayout) dialog1.findViewById(R.id.calibrationEquationParameters);
        final Spinner calibrationEquationGradeSpinner = (Spinner) dialog1.findViewById(R.id.calibrationEquationSpinner);

        calibrationEquationGradeSpinner.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey_black_1000), PorterDuff.Mode.SRC_ATOP);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.calibrationEquationGrade, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_textview);

        // Apply the adapter to the spinner
        calibrationEquationGradeSpinner.setAdapter(adapter);

        final int gradeIndex = sharedPref.getInt(getActivity().getResources().getString(R.string.calibration_equation_grade_shared_pref), AppConstants.DEFAULT_CALIBRATION_GRADE);

        // Grade 1 selects the first spinner entry and grade 2 the second; any other stored grade
        // falls back to the first.
        calibrationEquationGradeSpinner.setSelection(gradeIndex == 1 ? 0 : (gradeIndex == 2 ? 1 : 0));

        // And setting the content
        calibrationEquationGradeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // A Spinner also reports its initial selection once it is laid out, so the
                    // fields and the OK button appear without any user action.
                    public void onItemSelected(
                            AdapterView<?> parent, View view,
                            int position, long id) {
                        // The spinner entries must be plain integers, because the grade is parsed
                        // from the item text.
                        int calibrationGrade = Integer.parseInt(parent.getItemAtPosition(position).toString());

                        final SharedPreferences.Editor editor = sharedPref.edit();

                        editor.putInt(getString(R.string.calibration_equation_grade_shared_pref), calibrationGrade);

                        // The grade is stored as soon as it is chosen, before OK is pressed, so
                        // compileResults sees the new grade even if the parameters are not saved.
                        editor.apply();

                        FileLogger.debug(TAG, "Selected an equation of grade " + calibrationGrade);

                        String savedParameters = sharedPref.getString(getActivity().getResources().getString(R.string.calibration_equation_params_shared_pref), "");

                        String[] savedParametersSplit = savedParameters.split("_");

                        // One input field per equation parameter, followed by the OK button
                        calibrationOptions.removeAllViews();
                        calibrationOptions.invalidate();

                        // A grade g needs g + 1 coefficients: grade 1 gives the two fields m and
                        // q, and grade 2 gives a, b and c.
                        for (int i = 0; i<=calibrationGrade; i++) {

                            EditText calibrationParameterEditText = new EditText(getActivity());
                            calibrationParameterEditText.setTextColor(Color.BLACK);
                            // The field size is given in raw pixels.
                            LinearLayout.MarginLayoutParams params = new LinearLayout.LayoutParams(300, 100);
                            params.setMargins(10, 0, 0, 0);
                            calibrationParameterEditText.setLayoutParams(params);
                            calibrationParameterEditText.setRawInputType(InputType.TYPE_NUMBER_FLAG_SIGNED);
                            // Pre-fills each field from the saved parameters when that index
                            // exists, so only missing trailing coefficients start empty.
                            if (savedParametersSplit.length > i)
                                calibrationParameterEditText.setText(savedParametersSplit[i]);
                            calibrationOptions.addView(calibrationParameterEditText);
                        }
                        calibrationOptions.invalidate();

                        // Added after the fields, so it is always the last child of the container.
                        Button dialogButtonCategorySelectionOK = new Button(getActivity());
                        dialogButtonCategorySelectionOK.setText(getString(R.string.dialog_ok));
                        dialogButtonCategorySelectionOK.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_main));
                        dialogButtonCategorySelectionOK.setTextColor(Color.WHITE);
                        dialogButtonCategorySelectionOK.setLayoutParams(new LinearLayout.LayoutParams(160, 90));
                        dialogButtonCategorySelectionOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int parametersCount = calibrationOptions.getChildCount();

                                String calibrationEquationParametersString = "";

                                // Only EditText children contribute; the OK button at the end is
                                // skipped by the instanceof check.
                                for(int i=0; i<parametersCount; i++) {
                                    View v2 = calibrationOptions.getChildAt(i);
                                    if (v2 instanceof EditText) {

                                        String parameterString = ((EditText) v2).getText().toString();

                                        if (!"".equals(parameterString))
                                            calibrationEquationParametersString += parameterString;

                                        // Because the button is the last child, a separator
                                        // follows every field but the last. With two fields the
                                        // children are [m, q, OK], "_" is added only after index
                                        // 0, and the stored text is "m_q". An empty field leaves
                                        // its slot empty but keeps the separator.
                                        if (i<(parametersCount-2))
                                            calibrationEquationParametersString += "_";
                                    }
                                }

                                FileLogger.debug(TAG, "Adding to shared preference the parameters: " + calibrationEquationParametersString);

                                // The editor is the one the grade was written with, so this apply
                                // stores the parameters next to the grade already saved.
                                editor.putString(getString(R.string.calibration_equation_params_shared_pref), calibrationEquationParametersString);

                                editor.apply();

                                Toast toast = Toast.makeText(getActivity(), getString(R.string.calibration_equation_set), Toast.LENGTH_SHORT);
                                toast.show();

                                // Rebuilds the rows, and binding then solves each sample with the
                                // new grade and parameters.
                                updateView();

                                dialog1.dismiss();
                            }
                        });

                        calibrationOptions.addView(dialogButtonCategorySelectionOK);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing
                    }
                });

        dialog1.show();

    }

    /**
     * A paging host calls this when the page becomes visible; only then, and only while the
     * fragment is attached, is the activity's left section text switched to this step's label.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        FileLogger.debug(TAG, "In step8 setUserVisibleHint");

        if (isVisibleToUser && isAdded()) {
            ((ExecutorActivity) getActivity()).setLeftSectionText(getString(R.string.step_7_7));
        }
    }
}
