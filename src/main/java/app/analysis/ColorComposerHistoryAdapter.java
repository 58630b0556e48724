/*
 * Feeds a RecyclerView with color-composer history records and turns each one into a CIELAB table
 * built at runtime from the record's encoded final results. The adapter hands each record to a
 * ColorComposerViewHolder, whose bind fills the title and info lines and then posts buildTable to
 * run later on the holder's Handler. buildTable decodes the results and groups the samples under
 * the delta E reference that their step results name. For each group it adds a red reference row,
 * then the group's sample rows. Tapping a sample row toggles a SampleIdentity in the shared
 * AppConstants.selectedSampleIdentities list, unless the sessionResults entries show that the
 * sample already belongs to the composition session. The container width is cached in AppConstants
 * the first time any table is built and is reused for every later table.
 */
package app.analysis;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.fragments.HistoryExperimentResultFragment;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.db.MainDbDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists color-composer history records. Each item shows a CIELAB table of the record's samples
 * grouped by delta E reference and lets the user pick samples into
 * AppConstants.selectedSampleIdentities.
 */
public class ColorComposerHistoryAdapter extends RecyclerView.Adapter<ColorComposerHistoryAdapter.ColorComposerViewHolder>
{
    private final String TAG = "HistoryListAdapterColorComposer";
    /**
     * Backing list for the adapter. addRecords appends to this same object, so the caller's list
     * grows too, while setRecords swaps the reference for another list.
     */
    private ArrayList<AnalysisHistoryRecordDescriptor> records;
    /**
     * Opened from the file named by R.string.preference_file_key; it holds the flag that decides
     * whether a click on a reference row shows a dialog or a toast.
     */
    private SharedPreferences preferences;
    private Context context;
    /**
     * Queried once per delta E reference group to load the stored reference sample shown in that
     * group's red row.
     */
    private MainDbDataSource sampleRepository;
    /**
     * Holds the most recent reference-info dialog. Each click on a reference row replaces it with
     * a new Dialog, and the close button dismisses whatever this field points to at the moment of
     * the tap.
     */
    private Dialog deltaEDialog;
    /**
     * Entries of the current composition session, each read for session_id, name and an optional
     * original_sample_name. When null, no sample counts as already composed.
     */
    private JsonArray sessionResults;
    private Gson gson;
    /**
     * Set only by the four-argument constructor; when it is null, rename mode is treated as off
     * for every row.
     */
    private HistoryExperimentResultFragment fragment;

    /**
     * Builds an adapter without a fragment, so rows never consult rename mode.
     */
    public ColorComposerHistoryAdapter(Context context, ArrayList<AnalysisHistoryRecordDescriptor> records, JsonArray sessionResults) {
        this.records = records;
        this.context = context;
        this.sessionResults = sessionResults;
        this.gson = new Gson();
        sampleRepository = new MainDbDataSource(this.context);
        preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Same setup as the three-argument constructor, plus the fragment whose isRenameMode is read
     * each time a table is built.
     */
    public ColorComposerHistoryAdapter(Context context, ArrayList<AnalysisHistoryRecordDescriptor> records, JsonArray sessionResults, HistoryExperimentResultFragment historyExperimentResultFragment) {
        this.records = records;
        this.context = context;
        this.sessionResults = sessionResults;
        this.gson = new Gson();
        this.fragment = historyExperimentResultFragment;
        sampleRepository = new MainDbDataSource(this.context);
        preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Returning the position gives each position its own view type. RecyclerView therefore reuses
     * a holder only for the same position, and a table built for one record is not shown for
     * another.
     */
    @Override
    public int getItemViewType(int position)
    {
        return position;
    }

    /**
     * The ID is simply the position, so it changes whenever records shift within the list.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Null input is ignored. Other lists are appended to the existing list object, and no adapter
     * notification is sent from here.
     */
    public void addRecords(ArrayList<AnalysisHistoryRecordDescriptor> records) {
        if (records != null) {
            this.records.addAll(records);
        }
    }

    /**
     * Replaces the reference only; no adapter notification is sent from here.
     */
    public void setRecords(ArrayList<AnalysisHistoryRecordDescriptor> records) {
        this.records = records;
    }

    public ArrayList<AnalysisHistoryRecordDescriptor> getRecords() {
        return this.records;
    }

    @Override
    public void onBindViewHolder(@NonNull ColorComposerHistoryAdapter.ColorComposerViewHolder mainHolder, int position)
    {
        // bind only reads the record and fills the header texts; the table itself is created later
        // by the posted buildTable.
        mainHolder.bind(records.get(position));
    }

    @Override
    public ColorComposerHistoryAdapter.ColorComposerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Every holder inflates the same layout whatever the viewType, because the view type only
        // serves to keep holders tied to positions.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_category_element_color_session_composer, parent, false);

        return new ColorComposerHistoryAdapter.ColorComposerViewHolder(view);
    }


    /**
     * Holds one record's views and the state that buildTable needs: the record, its final results
     * JSON and its step results. bind refreshes all of these before it posts the table build.
     */
    public class ColorComposerViewHolder extends RecyclerView.ViewHolder {
        private View rootView = null;
        private AnalysisHistoryRecordDescriptor record = null;
        private TextView analysisNameView;
        private TextView additionalInfoView;
        /**
         * Divisor for cielabColumnWidth; it matches the eight columns that the header row adds.
         */
        private int columnCount = 8;
        private TableLayout labTable;
        private LinearLayout deltaERefExplanation;
        /**
         * Created once per holder and fed the close button's touch events. A touch that it reports
         * as handled dismisses the reference dialog.
         */
        private GestureDetector gestureDetector;
        private int cielabColumnWidth;
        private LinearLayout containerLayout;
        /**
         * Copied from the record in bind and parsed by buildTable when the posted task runs.
         */
        private String finalResultsJson;
        /**
         * Step results of the record; buildTable matches them to samples by name to find reference
         * ids, sample ids and optical paths.
         */
        private ArrayList<StepResult> stepResults;

        /**
         * Created on the thread that constructs the holder and bound to that thread's looper, so
         * posted work runs there after the current call returns.
         */
        private Handler handler = new Handler();

        public ColorComposerViewHolder(View itemView) {
            super(itemView);

            // SingleTapListener decides which close-button touches count as a tap.
            gestureDetector = new GestureDetector(context, new SingleTapListener());

            rootView = itemView;

        }

        /**
         * Does nothing for a null record, which leaves the previous contents in place. Otherwise
         * it looks up the views, fills the title and info lines, and queues buildTable.
         */
        public void bind(AnalysisHistoryRecordDescriptor record) {

            if (record != null) {
                this.record = record;
                containerLayout = (LinearLayout) rootView.findViewById(R.id.containerLL);
                analysisNameView = (TextView) rootView.findViewById(R.id.analysisNameTextView);
                additionalInfoView = (TextView) rootView.findViewById(R.id.additionalInfoTextView);
                labTable = (TableLayout) rootView.findViewById(R.id.LABtableContainer);
                deltaERefExplanation = (LinearLayout) rootView.findViewById(R.id.deltaEtableRefExplanation);
                String analysisNameProvidedByTheUser = record.getAnalysisNameProvidedByTheUser();
                String experimentName = record.getExperimentName();
                ArrayList<String> analysisControlStatus = new ArrayList<>();

                // currentAnalysisTypes is a '|'-separated list of key:value pairs, and the keys
                // whose value parses as true are collected. For example, 'A:true|B:false|C:TRUE'
                // yields [A, C]. Each pair must contain a colon; otherwise index 1 is out of range
                // and bind throws.
                String currentAnalysisTypes = record.getCurrentAnalysisTypes();
                if (! "".equals(currentAnalysisTypes)) {
                    for (int i = 0; i < currentAnalysisTypes.split("\\|").length; i++) {
                        if (Boolean.parseBoolean(currentAnalysisTypes.split("\\|")[i].split(":")[1])) {
                            analysisControlStatus.add(currentAnalysisTypes.split("\\|")[i].split(":")[0]);
                        }
                    }
                }

                // The user's own name takes priority; the experiment name is used when the user's
                // name is empty.
                if (! "".equals(analysisNameProvidedByTheUser)) {
                    analysisNameView.setText(analysisNameProvidedByTheUser);
                } else {
                    analysisNameView.setText(experimentName);
                }

                String date = record.getCreatedAt();
                String locationDescription = record.getLocationDescription();
                String additionalInfo;
                // With a location, the line reads 'location - date'; otherwise it shows only the
                // date.
                if (! "".equals(locationDescription)) {
                    additionalInfo = locationDescription + " - " + date;
                } else {
                    additionalInfo = date;
                }

                additionalInfoView.setText(additionalInfo);

                //*******************************************
                //build the table
                finalResultsJson = record.getFinalResults();
                stepResults = record.getStepResults();

                // buildTable runs as a later message rather than inside bind, and it reads
                // finalResultsJson and stepResults as they stand when it runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        buildTable();
                    }
                });

            }
        }

        /**
         * Rebuilds labTable from scratch. It clears the table, decodes the sample list, groups it
         * by delta E reference and sizes the columns. It then adds a header, and for each group an
         * optional reference row followed by that group's sample rows.
         */
        private void buildTable() {
            labTable.removeAllViews();
            JsonParser parser = new JsonParser();
            // finalResultsJson must be an object whose 'results' member is a string. That string
            // goes through AppConstants.decodeResults and must decode to a JSON array of sample
            // objects, each with a 'name' and a 'cielab' object.
            JsonObject finalResults = parser.parse(finalResultsJson).getAsJsonObject();
            String encodedFinalResults = finalResults.get("results").getAsJsonPrimitive().getAsString();
            String decodedResults = AppConstants.decodeResults(encodedFinalResults);
            JsonParser parser2 = new JsonParser();
            JsonArray arrayOfResults =  parser2.parse(decodedResults).getAsJsonArray();
            //-------------
            TreeMap<Long, ArrayList<JsonObject>> resultsGroupedByRef = new TreeMap<>();
            Iterator<JsonElement> iterator = arrayOfResults.iterator();

            while (iterator.hasNext()) {
                boolean isRefToUse = false;
                JsonElement elem  = iterator.next();
                JsonObject resultElement  = elem.getAsJsonObject();
                String currentSampleName = resultElement.get("name").getAsString();
                // Stays -1 when no step result carries this sample's name; if several match, the
                // first one wins.
                long refId = -1;
                for (StepResult spectrumRecord : stepResults) {
                    // Step results with a null sample name are skipped here and in every other
                    // name match in this method.
                    if (spectrumRecord.getSampleName() != null && spectrumRecord.getSampleName().equals(currentSampleName)) {
                        refId = spectrumRecord.getRefForDeltaEId();
                        break;
                    }
                }

                // This scan covers all step results, not just the current sample. The explanation
                // is therefore shown when any named step result has a positive reference, and the
                // same answer repeats on every iteration. The view is only made visible here,
                // never hidden.
                for (StepResult spectrumRecord : stepResults) {
                    if (spectrumRecord.getSampleName() != null && spectrumRecord.getRefForDeltaEId() > 0 ) {
                        isRefToUse = true;
                        break;
                    }
                }

                if (isRefToUse) {
                    deltaERefExplanation.setVisibility(View.VISIBLE);
                }

                // Appends to an existing group or starts a new one, which keeps the input order
                // within each group.
                ArrayList<JsonObject> tempList = resultsGroupedByRef.get(refId);
                if (tempList != null) {
                    tempList.add(resultElement);
                } else {
                    tempList = new ArrayList<JsonObject>();
                    tempList.add(resultElement);
                    resultsGroupedByRef.put(refId, tempList);
                }
            }
            //_-----------------
            if (AppConstants.colorComposerContainerLLWidth == -1) {
                AppConstants.colorComposerContainerLLWidth = containerLayout.getWidth();
            }
            // 920 is the sum of the fixed columns: five of 140 plus the 220 color column. Half of
            // what remains is the base width for the name and id columns. With a cached width of
            // 1496: cWidth is 1440, cielabColumnWidth is 180 and lastCielabColumnWidth is (1440 -
            // 920) / 2 = 260.
            int cWidth = AppConstants.colorComposerContainerLLWidth - (4*14);
            cielabColumnWidth = (cWidth) / columnCount;
            int lastCielabColumnWidth = (cWidth - 920) / 2;
            FileLogger.info(TAG, "COLOR_TOOLS: AppConstants.colorComposerContainerLLWidth = " + AppConstants.colorComposerContainerLLWidth + " ; columnWidthForCielabTable = " + lastCielabColumnWidth + " ; cielabColumnWidth = " + cielabColumnWidth);

            // Text color for every cell of a reference row, which sets those rows apart from the
            // black sample rows.
            int redColor = context.getResources().getColor(R.color.red_500);
            //Header Row cielab Table
            TableRow headerRow = new TableRow(context);
            headerRow.setBackgroundColor(Color.BLACK);
            TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
            // The 20-pixel bottom margin is also used for every data row, so the spacing stays
            // even down the table.
            rowParams.setMargins(0, 0, 0, 20);
            headerRow.setLayoutParams(rowParams);
            //columns
            TextView nameTextView = new TextView(context);
            // The name column takes 1.3 times the base and the id column 0.7 times, so together
            // they fill the space left after the fixed columns: 338 + 182 = 520 with the numbers
            // above.
            int cWidthToDiv = (int)  (lastCielabColumnWidth *  1.3d);
            nameTextView.setWidth(cWidthToDiv);
            nameTextView.setHeight(70);
            // Header alignment follows the global AppConstants.analysisRecord flag, while data-row
            // name and id cells always use CENTER_VERTICAL.
            if (AppConstants.analysisRecord) {
                nameTextView.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                nameTextView.setGravity(Gravity.CENTER);
            }
            nameTextView.setTextColor(Color.WHITE);
            nameTextView.setTextSize(18);
            nameTextView.setText(context.getString(R.string.sample_name));
            nameTextView.setPadding(4, 0, 4, 0);
            nameTextView.setTypeface(nameTextView.getTypeface(), Typeface.BOLD);
            //*************************
            TextView idTextView = new TextView(context);
            int idColumnWidth = (int)  (lastCielabColumnWidth *  .7);
            idTextView.setWidth(idColumnWidth);
            idTextView.setHeight(70);
            if (AppConstants.analysisRecord) {
                idTextView.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                idTextView.setGravity(Gravity.CENTER);
            }
            idTextView.setTextColor(Color.WHITE);
            idTextView.setTextSize(18);
            idTextView.setText("Id");
            idTextView.setPadding(4, 0, 4, 0);
            idTextView.setTypeface(idTextView.getTypeface(), Typeface.BOLD);
            //*************************
            TextView chromaTextView = new TextView(context);
            // The value columns have fixed pixel widths that must match the 140 used for the data
            // cells and the 920 subtracted above.
            chromaTextView.setWidth(140);
            chromaTextView.setHeight(70);
            chromaTextView.setTextColor(Color.WHITE);
            chromaTextView.setTextSize(18);
            chromaTextView.setGravity(Gravity.CENTER);
            chromaTextView.setText("Chroma");
            chromaTextView.setPadding(4, 0, 4, 0);
            chromaTextView.setTypeface(chromaTextView.getTypeface(), Typeface.BOLD);
            //*************************
            TextView hueTextView = new TextView(context);
            hueTextView.setWidth(140);
            hueTextView.setHeight(70);
            hueTextView.setTextColor(Color.WHITE);
            hueTextView.setTextSize(18);
            hueTextView.setGravity(Gravity.CENTER);
            hueTextView.setText("Hue");
            hueTextView.setPadding(4, 0, 4, 0);
            hueTextView.setTypeface(hueTextView.getTypeface(), Typeface.BOLD);
            //*************************
            TextView lTextView = new TextView(context);
            lTextView.setWidth(140);
            lTextView.setHeight(70);
            lTextView.setTextColor(Color.WHITE);
            lTextView.setTextSize(18);
            lTextView.setGravity(Gravity.CENTER);
            lTextView.setText("L");
            lTextView.setPadding(4, 0, 4, 0);
            lTextView.setTypeface(lTextView.getTypeface(), Typeface.BOLD);

            TextView aTextView = new TextView(context);
            aTextView.setWidth(140);
            aTextView.setHeight(70);
            aTextView.setTextColor(Color.WHITE);
            aTextView.setTextSize(18);
            aTextView.setGravity(Gravity.CENTER);
            aTextView.setText("a");
            aTextView.setPadding(4, 0, 4, 0);
            aTextView.setTypeface(aTextView.getTypeface(), Typeface.BOLD);

            TextView bTextView = new TextView(context);
            bTextView.setWidth(140);
            bTextView.setHeight(70);
            bTextView.setTextColor(Color.WHITE);
            bTextView.setTextSize(18);
            bTextView.setGravity(Gravity.CENTER);
            bTextView.setText("b");
            bTextView.setPadding(4, 0, 4, 0);
            bTextView.setTypeface(bTextView.getTypeface(), Typeface.BOLD);

            TextView colorTextView = new TextView(context);
            colorTextView.setWidth(220);
            colorTextView.setHeight(70);
            colorTextView.setTextColor(Color.WHITE);
            colorTextView.setTextSize(18);
            colorTextView.setGravity(Gravity.CENTER);
            colorTextView.setText(context.getString(R.string.color_analysis_name));
            colorTextView.setPadding(4, 0, 4, 0);
            colorTextView.setTypeface(colorTextView.getTypeface(), Typeface.BOLD);
            //--------------
            headerRow.addView(nameTextView);
            headerRow.addView(idTextView);
            headerRow.addView(lTextView);
            headerRow.addView(aTextView);
            headerRow.addView(bTextView);
            headerRow.addView(chromaTextView);
            headerRow.addView(hueTextView);
            headerRow.addView(colorTextView);

            labTable.addView(headerRow);
            //***********************
            int currentBackground = R.drawable.cielab_table_background_grey;
            for (Map.Entry<Long, ArrayList<JsonObject>> entry : resultsGroupedByRef.entrySet()) {
                if (! AppConstants.alternateRowBackground && currentBackground == R.drawable.cielab_table_background_white) {
                    currentBackground = R.drawable.cielab_table_background_grey;
                } else {
                    currentBackground = R.drawable.cielab_table_background_white;
                }

                long refForDeltaEId = entry.getKey();
                // Only positive keys get a reference row; the -1 group and any 0 key go straight
                // to their samples.
                if (refForDeltaEId > 0) {
                    FileLogger.debug(TAG, "DEL_REF :  refForDeltaEId = " + refForDeltaEId + " (2)");
                    // The reference row's values come from the stored reference sample, not from
                    // the decoded results.
                    SampleRecord colorSample = sampleRepository.getDeltaERefById(refForDeltaEId);

                    TableRow row = new TableRow(context);

                    // The swatch color comes from the reference's stored L, a and b; L is not
                    // clamped here, unlike in the sample rows.
                    int cielabColor = ColorUtils.LABToColor(colorSample.getL(), colorSample.getA(), colorSample.getB());

                    String idFromTheColorSample = colorSample.getUserProvidedSampleId();

                    row.setBackgroundResource(currentBackground);
                    TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, 0, 20);
                    row.setLayoutParams(layoutParams);

                    TextView name = new TextView(context);
                    name.setWidth(cWidthToDiv);
                    name.setTextColor(redColor);
                    name.setTextSize(18);
                    name.setGravity(Gravity.CENTER_VERTICAL);
                    name.setText(colorSample.getSampleName());
                    TooltipCompat.setTooltipText(name, colorSample.getSampleName());
                    name.setPadding(0, 0, 30, 0);
                    // Reference rows cannot be selected, and a click only explains this. It shows
                    // a dialog while the stored preference is true (the default) and a toast once
                    // the user has opted out.
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //just show alert message
                            if (preferences.getBoolean(context.getString(R.string.show_compose_selected_ref_for_delta_e_checkbox_shared_pref), true)) {
                                deltaEDialog = new Dialog(context);
                                deltaEDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                deltaEDialog.setContentView(R.layout.compose_selected_ref_for_delta_e);
                                deltaEDialog.setCancelable(false);

                                TextView contentTextView = (TextView) deltaEDialog.findViewById(R.id.contentTextView);
                                contentTextView.setText(R.string.delta_e_ref_not_selectable);

                                CheckBox noMoreDisplayCheckbox = (CheckBox) deltaEDialog.findViewById(R.id.noMoreDisplayCheckbox);
                                noMoreDisplayCheckbox.setChecked(false);
                                // Checking the box stores false, so later clicks show the toast;
                                // unchecking it restores true. commit writes synchronously before
                                // returning.
                                noMoreDisplayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                                        if (isChecked) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean(context.getString(R.string.show_compose_selected_ref_for_delta_e_checkbox_shared_pref), false);
                                            editor.commit();
                                        } else {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean(context.getString(R.string.show_compose_selected_ref_for_delta_e_checkbox_shared_pref), true);
                                            editor.commit();
                                        }

                                    }
                                });

                                Button closeButton = (Button) deltaEDialog.findViewById(R.id.closeButton) ;
                                // Tints the button while it is pressed and clears the tint on
                                // release or cancel. Returning true consumes every touch on the
                                // button, so only a tap reported by the gesture detector closes
                                // the dialog, which cannot be cancelled with the back key.
                                closeButton.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent motionEvent) {
                                        switch (motionEvent.getAction()) {
                                            case MotionEvent.ACTION_UP:
                                            case MotionEvent.ACTION_CANCEL:
                                                Button btn2 = (Button) v;
                                                btn2.getBackground().clearColorFilter();
                                                btn2.invalidate();
                                                break;
                                            case MotionEvent.ACTION_DOWN:
                                                Button btn1 = (Button) v;
                                                btn1.getBackground().setColorFilter(AppConstants.pressedColor, PorterDuff.Mode.SRC_ATOP);
                                                v.invalidate();
                                                break;
                                        }

                                        if (gestureDetector.onTouchEvent( motionEvent )) {
                                            try {
                                                // Dismisses whichever dialog the field refers to
                                                // when the tap is seen; any exception is logged and
                                                // swallowed.
                                                deltaEDialog.dismiss();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FileLogger.error(TAG, "Error dismissing Dialog");
                                            }
                                        }
                                        return(true);
                                    }

                                });

                                if (! deltaEDialog.isShowing()) {
                                    deltaEDialog.show();
                                }
                            } else {
                                Toast.makeText(context, R.string.delta_e_ref_not_selectable, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    });

                    TextView idF = new TextView(context);
                    idF.setWidth(idColumnWidth);
                    idF.setGravity(Gravity.CENTER_VERTICAL);
                    // An empty user-provided id is shown as '-', both as text and as tooltip.
                    if ("".equals(idFromTheColorSample)) {
                        idF.setText("-");
                        TooltipCompat.setTooltipText(idF, "-");
                    } else {
                        idF.setText(idFromTheColorSample);
                        TooltipCompat.setTooltipText(idF, idFromTheColorSample);
                    }

                    idF.setTextColor(redColor);
                    idF.setTextSize(18);
                    idF.setPadding(0, 0, 30, 0);

                    TextView chroma = new TextView(context);
                    chroma.setWidth(140);
                    chroma.setTextColor(redColor);
                    chroma.setTextSize(18);
                    chroma.setGravity(Gravity.CENTER);
                    chroma.setText(colorSample.getChroma() + "");
                    chroma.setPadding(0, 0, 4, 0);

                    // Hue is normalized and formatted by AppConstants; chroma, L, a and b are
                    // shown as their raw numbers.
                    float normalizedHue = AppConstants.normalizeHue(colorSample.getHue());

                    TextView hue = new TextView(context);
                    hue.setWidth(140);
                    hue.setTextColor(redColor);
                    hue.setTextSize(18);
                    hue.setGravity(Gravity.CENTER);
                    hue.setText(AppConstants.formatValue(normalizedHue) + "");
                    hue.setPadding(0, 0, 4, 0);

                    TextView l = new TextView(context);
                    l.setWidth(140);
                    l.setTextColor(redColor);
                    l.setTextSize(18);
                    l.setGravity(Gravity.CENTER);
                    l.setText(colorSample.getL() + "");
                    l.setPadding(0, 0, 4, 0);

                    TextView a = new TextView(context);
                    a.setWidth(140);
                    a.setTextColor(redColor);
                    a.setTextSize(18);
                    a.setGravity(Gravity.CENTER);
                    a.setText(colorSample.getA() + "");
                    a.setPadding(0, 0, 4, 0);

                    TextView b = new TextView(context);
                    b.setWidth(140);
                    b.setTextColor(redColor);
                    b.setTextSize(18);
                    b.setGravity(Gravity.CENTER);
                    b.setText(colorSample.getB() + "");
                    b.setPadding(0, 0, 4, 0);

                    LinearLayout colorLayout = new LinearLayout(context);
                    // The swatch sits in a fixed 220-pixel cell, matching the header's color
                    // column, and is centered horizontally within it.
                    colorLayout.setLayoutParams(new TableRow.LayoutParams(220 , LinearLayout.LayoutParams.WRAP_CONTENT));
                    ((TableRow.LayoutParams)colorLayout.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
                    TextView colorView = new TextView(context);
                    colorView.setBackgroundResource(R.drawable.rounded_corners_cielab_color_background);
                    TableRow.LayoutParams layoutParamsForHtmlColor = new TableRow.LayoutParams(110 , 36);
                    layoutParamsForHtmlColor.setMargins(0,4,0,0);
                    colorView.setLayoutParams(layoutParamsForHtmlColor);
                    // The shape resource is cast to GradientDrawable so that its fill can be set
                    // to the computed color; the cast holds only while that resource is a shape
                    // drawable.
                    GradientDrawable gd = (GradientDrawable) colorView.getBackground();
                    gd.setColor(cielabColor);
                    colorLayout.addView(colorView);

                    row.addView(name);
                    row.addView(idF);
                    row.addView(l);
                    row.addView(a);
                    row.addView(b);
                    row.addView(chroma);
                    row.addView(hue);
                    row.addView(colorLayout);

                    labTable.addView(row);

                    // Each cell forwards its click to the row, so tapping any cell runs the row's
                    // listener instead of a handler of its own.
                    for (int j = 0; j < row.getChildCount(); j++) {
                        View child = row.getChildAt(j);
                        child.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((View) view.getParent()).performClick();
                            }
                        });
                    }
                }

                // Sample rows follow their group's reference row, in the order they appeared in
                // the decoded array.
                ArrayList<JsonObject> samplesList = entry.getValue();
                for (JsonObject sample : samplesList) {
                    String sampleName = sample.get("name").getAsString();
                    JsonObject cielab = sample.get("cielab").getAsJsonObject();
                    // The cielab values are read as strings and parsed; a non-numeric value throws
                    // NumberFormatException and stops the table build.
                    float chroma = Float.parseFloat(cielab.get("chroma").getAsString());
                    float hue = Float.parseFloat(cielab.get("hue").getAsString());
                    float L = Float.parseFloat(cielab.get("L").getAsString());
                    float a = Float.parseFloat(cielab.get("a").getAsString());
                    float b = Float.parseFloat(cielab.get("b").getAsString());
                    // Only L is clamped to 0..100 before it is shown and converted to a color; for
                    // example, L 104.2 becomes 100. a and b pass through unchanged.
                    if (L > 100) {
                        L = 100;
                    } else if (L < 0) {
                        L = 0;
                    }

                    double opticalPath = 0;
                    String sampleId = "-";
                    // Uses the first step result with the same name. The id stays '-' when there
                    // is no match or the matching id is empty, and the optical path is copied only
                    // when it is non-zero.
                    for (StepResult recordD : stepResults) {
                        if (recordD.getSampleName() != null && recordD.getSampleName().equals(sampleName)) {
                            if (recordD.getSampleId() != null && ! "".equals(recordD.getSampleId())) {
                                sampleId = recordD.getSampleId();
                            }

                            if (Float.compare(0, recordD.getOpticalPath()) != 0) {
                                opticalPath = recordD.getOpticalPath();
                            }
                            break;
                        }
                    }

                    TableRow row = new TableRow(context);

                    row.setBackgroundResource(currentBackground);


                    // In rename mode the composition-session check is skipped, so no row is marked
                    // as already composed.
                    boolean isRenameMode = false;
                    if (fragment != null) {
                        isRenameMode = fragment.isRenameMode();
                    }

                    boolean sampleExistInCompositionSession = false;
                    if (! isRenameMode) {
                        if (sessionResults != null) {
                            for (int j = 0; j < sessionResults.size(); j++) {
                                JsonObject currentSampleInCompSession = sessionResults.get(j).getAsJsonObject();
                                long sampleBcId = currentSampleInCompSession.get("session_id").getAsLong();
                                String name = currentSampleInCompSession.get("name").getAsString();
                                String originalSessionName = name;
                                String sampleOriginalSessionName = "";
                                if (sample.has("original_sample_name")) {
                                    sampleOriginalSessionName = sample.get("original_sample_name").getAsString();
                                }

                                // For example, take record 12 and a sample whose
                                // original_sample_name is 'A'. An entry {session_id: 12, name:
                                // 'X', original_sample_name: 'A'} matches, {session_id: 12, name:
                                // 'X'} does not, and no entry with session_id 13 does.
                                if (currentSampleInCompSession.has("original_sample_name")) {
                                    originalSessionName = currentSampleInCompSession.get("original_sample_name").getAsString();

                                    FileLogger.info(TAG, "COLOR_TOOLS: ----- current sample has original_sample_name key and the value is " + originalSessionName);
                                    FileLogger.info(TAG, "COLOR_TOOLS: ----- current original session is the same of current sample in comp. session = "
                                            + (record.getId() == currentSampleInCompSession.get("session_id").getAsLong())
                                            + " ; current sample in comp. session name is " + currentSampleInCompSession.get("name").getAsString()
                                            + " ; current sample original name from an original session is " + "\""
                                            + sampleOriginalSessionName + "\""
                                            + " ; current sample name from an original session is " + sampleName);
                                } else {
                                    FileLogger.debug(TAG, "COLOR_TOOLS: ----- current sample does not have original_sample_name key");
                                }

                                // An entry matches only when its session_id equals this record's
                                // id and its original_sample_name (or its name when it has none)
                                // equals the sample's
                                // original_sample_name. When the sample has no original name, the
                                // sample's current name is compared instead.
                                if (record.getId() == sampleBcId) {
                                    if (!"".equals(sampleOriginalSessionName)) {
                                        if (originalSessionName.equals(sampleOriginalSessionName)) {
                                            sampleExistInCompositionSession = true;
                                            break;
                                        }
                                    } else {
                                        if (originalSessionName.equals(sampleName)) {
                                            sampleExistInCompositionSession = true;
                                            break;
                                        }
                                    }
                                }

                            }
                        }
                    }

                    TableLayout.LayoutParams paramsElement = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    paramsElement.setMargins(0, 0, 0, 20);
                    row.setLayoutParams(paramsElement);

                    TextView name = new TextView(context);
                    name.setWidth(cWidthToDiv);
                    name.setGravity(Gravity.CENTER_VERTICAL);
                    name.setTextColor(Color.BLACK);
                    name.setTextSize(18);
                    name.setText(sampleName);
                    TooltipCompat.setTooltipText(name, sampleName);

                    name.setPadding(0, 0, 30, 0);

                    //to manage composing a selected session
                    //check if sampleName and record.getId() in selectedSampleIdentities
                    for (SampleIdentity sampleIdentity : AppConstants.selectedSampleIdentities) {
                        if (sampleIdentity.getId() == record.getId() && sampleName.equals(sampleIdentity.getName())) {
                            row.setBackgroundResource(R.drawable.select_sample_highlight);
                            row.setPadding(4, 4, 4, 4);
                            break;
                        }
                    }

                    TextView idF = new TextView(context);
                    idF.setWidth(idColumnWidth);
                    idF.setGravity(Gravity.CENTER_VERTICAL);
                    idF.setTextColor(Color.BLACK);
                    idF.setTextSize(18);
                    idF.setText(sampleId);
                    TooltipCompat.setTooltipText(idF, sampleId);
                    idF.setPadding(0, 0, 30, 0);

                    TextView chromaT = new TextView(context);
                    chromaT.setWidth(140);
                    chromaT.setTextColor(Color.BLACK);
                    chromaT.setTextSize(18);
                    chromaT.setGravity(Gravity.CENTER);
                    chromaT.setText(chroma + "");
                    chromaT.setPadding(0, 0, 4, 0);


                    TextView hueT = new TextView(context);
                    hueT.setWidth(140);
                    hueT.setTextColor(Color.BLACK);
                    hueT.setTextSize(18);
                    hueT.setGravity(Gravity.CENTER);
                    // The hue is run through the same normalize-and-format path as in the
                    // reference row, so both rows show comparable values.
                    hueT.setText(AppConstants.formatValue(AppConstants.normalizeHue(hue)) + "");
                    hueT.setPadding(4, 0, 0, 4);

                    TextView LT = new TextView(context);
                    LT.setWidth(140);
                    LT.setTextColor(Color.BLACK);
                    LT.setTextSize(18);
                    LT.setGravity(Gravity.CENTER);
                    LT.setText(L + "");
                    LT.setPadding(0, 0, 4, 0);

                    TextView aT = new TextView(context);
                    aT.setWidth(140);
                    aT.setTextColor(Color.BLACK);
                    aT.setTextSize(18);
                    aT.setGravity(Gravity.CENTER);
                    aT.setText(a + "");
                    aT.setPadding(0, 0, 4, 0);

                    TextView bT = new TextView(context);
                    bT.setWidth(140);
                    bT.setTextColor(Color.BLACK);
                    bT.setTextSize(18);
                    bT.setGravity(Gravity.CENTER);
                    bT.setText(b + "");
                    bT.setPadding(0, 0, 4, 0);

                    LinearLayout colorLayout = new LinearLayout(context);
                    colorLayout.setLayoutParams(new TableRow.LayoutParams(220 , LinearLayout.LayoutParams.WRAP_CONTENT));
                    ((TableRow.LayoutParams)colorLayout.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
                    TextView colorView = new TextView(context);
                    colorView.setBackgroundResource(R.drawable.rounded_corners_cielab_color_background);

                    TableRow.LayoutParams innerRelativeLayoutLayoutParams = new TableRow.LayoutParams(110 , 36);
                    innerRelativeLayoutLayoutParams.setMargins(0,4,0,0);
                    colorView.setLayoutParams(innerRelativeLayoutLayoutParams);

                    GradientDrawable gd = (GradientDrawable) colorView.getBackground();
                    // The swatch uses the clamped L together with the raw a and b parsed above.
                    gd.setColor(ColorUtils.LABToColor(L,a,b));
                    colorLayout.addView(colorView);


                    row.addView(name);
                    row.addView(idF);
                    row.addView(LT);
                    row.addView(aT);
                    row.addView(bT);
                    row.addView(chromaT);
                    row.addView(hueT);
                    row.addView(colorLayout);

                    labTable.addView(row);


                    // This is applied after the selection highlight, so a sample already in the
                    // session shows the grey marker even if it is also selected.
                    if (sampleExistInCompositionSession) {
                        row.setPadding(4, 4, 4, 4);
                        row.setBackgroundResource(R.drawable.rounded_corners_button_very_light_grey);
                    }

                    for (int j = 0; j < row.getChildCount(); j++) {
                        View child = row.getChildAt(j);
                        child.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((View) view.getParent()).performClick();
                            }
                        });
                    }

                    // The rename flag is fixed at build time for the click handler; changing
                    // rename mode has no effect on these rows until the table is rebuilt.
                    boolean isRenameModeTemp = isRenameMode;
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            boolean isRenameModeFinalInternal = isRenameModeTemp;

                            // On each click, membership is recomputed from sessionResults as it
                            // stands then, using the same matching rule as when the row was drawn.
                            boolean sampleExistInCompositionSessionInternal = false;
                            if (! isRenameModeFinalInternal) {
                                if (sessionResults != null) {
                                    for (int j = 0; j < sessionResults.size(); j++) {
                                        JsonObject currentSampleInCompSession = sessionResults.get(j).getAsJsonObject();
                                        long sampleBcId = currentSampleInCompSession.get("session_id").getAsLong();
                                        String originalSessionName = currentSampleInCompSession.get("name").getAsString();
                                        String sampleOriginalSessionName = "";
                                        if (sample.has("original_sample_name")) {
                                            sampleOriginalSessionName = sample.get("original_sample_name").getAsString() ;
                                        }

                                        if (currentSampleInCompSession.has("original_sample_name")) {
                                            originalSessionName = currentSampleInCompSession.get("original_sample_name").getAsString();
                                        }

                                        if (record.getId() == sampleBcId) {
                                            if (!"".equals(sampleOriginalSessionName)) {
                                                if (originalSessionName.equals(sampleOriginalSessionName)) {
                                                    sampleExistInCompositionSessionInternal = true;
                                                    break;
                                                }
                                            } else {
                                                if (originalSessionName.equals(sampleName)) {
                                                    sampleExistInCompositionSessionInternal = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }


                            // A click toggles the (record id, sample name) pair in
                            // AppConstants.selectedSampleIdentities, and the highlight along with
                            // it. A sample already in the session is refused with a toast and left
                            // unchanged.
                            if (! sampleExistInCompositionSessionInternal) {
                                boolean alreadyExists = false;

                                for (SampleIdentity sampleIdentity : AppConstants.selectedSampleIdentities) {
                                    if (sampleIdentity.getId() == record.getId() && sampleName.equals(sampleIdentity.getName())) {
                                        alreadyExists = true;
                                        break;
                                    }
                                }

                                if (alreadyExists) {
                                    // Removes only the first matching identity. Background
                                    // resource 0 drops the row's drawable entirely, including the
                                    // group's grey or white background.
                                    for (SampleIdentity sampleIdentity : AppConstants.selectedSampleIdentities) {
                                        if (sampleIdentity.getId() == record.getId() && sampleName.equals(sampleIdentity.getName())) {
                                            AppConstants.selectedSampleIdentities.remove(sampleIdentity);
                                            row.setBackgroundResource(0);
                                            row.setPadding(0, 0, 0, 0);
                                            break;
                                        }
                                    }
                                } else {
                                    // Adding marks the row at once. The identity stores the record
                                    // id and the displayed sample name, which is the same pair
                                    // checked when the table is rebuilt.
                                    row.setBackgroundResource(R.drawable.select_sample_highlight);
                                    row.setPadding(4, 4, 4, 4);
                                    long recordId = record.getId();
                                    AppConstants.selectedSampleIdentities.add(new SampleIdentity(recordId, sampleName));
                                }
                            } else {
                                Toast.makeText(context, R.string.sample_already_in_session, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    });
                    //***********************
                }
                //*****************************************
            }
        }


    }
}
