/*
 * Shows analysis history records as rows in a RecyclerView and opens the full result screen when a
 * row is tapped. onCreateViewHolder inflates a row, and HistoryViewHolder.bind fills it from one
 * record. The title is built from the record's analysis-types string, its composer experiment JSON
 * and its numerical-analysis JSON. Status icons come from shared preferences, a fresh database
 * read and the exported-files folder. The holder's touch listener tints the row while it is
 * pressed and passes every event to a GestureDetector; when the detector reports a gesture, the
 * record bound last is packed into an Intent for HistoryExperimentResultActivity. The records list
 * is shared by reference with callers, and setRecords and addRecords call no notify method, so the
 * caller must do that.
 */
package app.analysis;

import static app.analysis.AppConstants.backupFeatureEnabled;
import static app.analysis.AppConstants.APP_FOLDER_PATH;
import static app.analysis.AppConstants.pressedColor;
import static app.analysis.AppConstants.demoMode;
import static app.analysis.AppConstants.EXPORTED_FOLDER_NAME;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.braneno.R;
import com.calrerio.braneno.activities.HistoryActivity;
import com.calrerio.braneno.activities.HistoryExperimentResultActivity;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.db.MainDbDataSource;

import java.io.File;
import java.util.ArrayList;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.HistoryViewHolder> {

    /**
     * Log tag passed to FileLogger.debug at the end of bind.
     */
    private final String tag = "HistoryListAdapter";

    /**
     * Held by reference, not copied. addRecords appends to it in place, so it must be non-null and
     * mutable before that call, and getItemCount dereferences it.
     */
    private ArrayList<AnalysisHistoryRecordDescriptor> records = null;
    /**
     * Read in bind only, for the flag that decides whether the backup-microservice icon is
     * touched.
     */
    private SharedPreferences preferences;
    /**
     * Used for strings, drawables, database access and starting the result activity. The touch
     * listener casts it to HistoryActivity for records whose analysis type is not 1, so in that
     * case it must be one.
     */
    private Context context = null;

    /**
     * Parses the composer experiment JSON in bind. The touch listener uses its own local instance
     * instead.
     */
    private Gson gson = new Gson();

    public HistoryListAdapter(Context context, ArrayList<AnalysisHistoryRecordDescriptor> records){
        this.records = records;
        this.context = context;
        // Preferences file named by a string resource, opened in private mode. bind reads the
        // backup flag from it.
        this.preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

    }
    //set records
    public void setRecords(ArrayList<AnalysisHistoryRecordDescriptor> records){
        // Swaps the list reference only. The RecyclerView is not told, so a notify call must
        // follow.
        this.records = records;
    }
    //add next data batch, if not null, to the dataset
    public void addRecords(ArrayList<AnalysisHistoryRecordDescriptor> new_records){
        // A null batch is ignored and an empty one appends nothing. records itself must be
        // non-null here or addAll throws.
        if (new_records != null){
            records.addAll(new_records);
        }
    }
    //get dataset
    public ArrayList<AnalysisHistoryRecordDescriptor> getRecords(){
        // Returns the live list, so changes made by the caller show up in the adapter after the
        // next notify.
        return records;
    }

    //custom view holder
    public class HistoryViewHolder extends RecyclerView.ViewHolder{
        /**
         * Root view of the row. bind looks up its children by id on every call.
         */
        private View v = null;
        /**
         * Set by bind and read by the touch listener. It stays null until the first non-null bind,
         * and a null bind leaves the previous record in place.
         */
        private AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor = null;
        /**
         * One detector per holder. Its onTouchEvent result alone decides whether a touch sequence
         * opens the result screen.
         */
        private GestureDetector gestureDetector = new GestureDetector(context, new SingleTapListener());

        public HistoryViewHolder(View v) {
            super(v);
            this.v = v;
            // Local Gson captured by the listener, used only to serialize the step results into a
            // string extra.
            final Gson gson = new Gson();
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Pressed feedback. ACTION_DOWN tints the background with pressedColor in
                    // SRC_ATOP mode, and UP or CANCEL clears it. The casts require the row root to
                    // be a LinearLayout with a background.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            LinearLayout ll = (LinearLayout) v;
                            ll.getBackground().setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            LinearLayout ll = (LinearLayout) v;
                            ll.getBackground().clearColorFilter();
                            ll.invalidate();
                            break;
                        }
                    }
                    // Every event reaches the detector after the tint is handled, so the feedback
                    // runs even when no gesture is recognized.
                    if (gestureDetector.onTouchEvent(event)) {

                        //start HistoryExperimentResultActivity with all the various data
                        if(analysisHistoryRecordDescriptor.getAnalysisType() != 1) {
                            ((HistoryActivity) context).showProgressDialog();
                        }
                        // Each record field is sent as its own extra under a fixed string key. The
                        // keys must match the ones the receiving activity looks up.
                        Intent historyExperimentResultIntent = new Intent(context, HistoryExperimentResultActivity.class);
                        // The database id is sent twice, here and again under experimentResultId
                        // below.
                        historyExperimentResultIntent.putExtra("analysisIdInTheDatabase", analysisHistoryRecordDescriptor.getId());
                        historyExperimentResultIntent.putExtra("date", analysisHistoryRecordDescriptor.getCreatedAt());
                        // Opens a new MainDbDataSource on each tap and sends the current user's
                        // name, not a name stored in the record.
                        historyExperimentResultIntent.putExtra("username", new MainDbDataSource(context).getCurrentUser().getmUsername());
                        historyExperimentResultIntent.putExtra("analysisType", analysisHistoryRecordDescriptor.getAnalysisType());
                        historyExperimentResultIntent.putExtra("experimentName", analysisHistoryRecordDescriptor.getExperimentName());
                        // Step results are sent as one JSON string made by Gson, so the receiver
                        // has to deserialize them.
                        historyExperimentResultIntent.putExtra("stepResultsArrayList", gson.toJson(analysisHistoryRecordDescriptor.getStepResults()));
                        historyExperimentResultIntent.putExtra("composerExperimentId", analysisHistoryRecordDescriptor.getComposerExperimentId());
                        historyExperimentResultIntent.putExtra("composerExperimentJson", analysisHistoryRecordDescriptor.getComposerExperimentJson());
                        historyExperimentResultIntent.putExtra("experimentResultId", analysisHistoryRecordDescriptor.getId());
                        historyExperimentResultIntent.putExtra("currentAnalysisTypes",analysisHistoryRecordDescriptor.getCurrentAnalysisTypes());
                        historyExperimentResultIntent.putExtra("lambda",analysisHistoryRecordDescriptor.getLambda());
                        historyExperimentResultIntent.putExtra("experimentMethodId", analysisHistoryRecordDescriptor.getExperimentMethodId());
                        historyExperimentResultIntent.putExtra("diagnosticsId", analysisHistoryRecordDescriptor.getDiagnosticsId());
                        historyExperimentResultIntent.putExtra("locationDescription", analysisHistoryRecordDescriptor.getLocationDescription());
                        historyExperimentResultIntent.putExtra("locationLat", analysisHistoryRecordDescriptor.getLocationLat());
                        historyExperimentResultIntent.putExtra("locationLon", analysisHistoryRecordDescriptor.getLocationLon());
                        historyExperimentResultIntent.putExtra("kitType", analysisHistoryRecordDescriptor.getKitType());
                        historyExperimentResultIntent.putExtra("batch", analysisHistoryRecordDescriptor.getBatch());
                        historyExperimentResultIntent.putExtra("ref", analysisHistoryRecordDescriptor.getRef());
                        historyExperimentResultIntent.putExtra("box", analysisHistoryRecordDescriptor.getBox());
                        historyExperimentResultIntent.putExtra("bestBefore", analysisHistoryRecordDescriptor.getBestBefore());
                        historyExperimentResultIntent.putExtra("measureUnit", analysisHistoryRecordDescriptor.getMeasureUnit());
                        historyExperimentResultIntent.putExtra("lowerThreshold", analysisHistoryRecordDescriptor.getLowerThreshold());
                        historyExperimentResultIntent.putExtra("upperThreshold", analysisHistoryRecordDescriptor.getUpperThreshold());
                        historyExperimentResultIntent.putExtra("analysisIsOver", analysisHistoryRecordDescriptor.getAnalysisIsOver());
                        historyExperimentResultIntent.putExtra("filesFolder", analysisHistoryRecordDescriptor.getFilesFolder());
                        historyExperimentResultIntent.putExtra("analysisNameProvidedByTheUser", analysisHistoryRecordDescriptor.getAnalysisNameProvidedByTheUser());
                        historyExperimentResultIntent.putExtra("calibrationFunctionGrade", analysisHistoryRecordDescriptor.getCalibrationFunctionGrade());
                        historyExperimentResultIntent.putExtra("calibrationFunctionParameters", analysisHistoryRecordDescriptor.getCalibrationFunctionParameters());
                        historyExperimentResultIntent.putExtra("analysisStepsStateForBackup", analysisHistoryRecordDescriptor.getAnalysisStepsStateForBackup());
                        historyExperimentResultIntent.putExtra("numericalAnalysisJson", analysisHistoryRecordDescriptor.getNumericalAnalysisJson());
                        historyExperimentResultIntent.putExtra("qrCodeContent", analysisHistoryRecordDescriptor.getQrCodeContent());
                        historyExperimentResultIntent.putExtra("analysisIdOnCloud", analysisHistoryRecordDescriptor.getCloudResultId());
                        historyExperimentResultIntent.putExtra("finalResults", analysisHistoryRecordDescriptor.getFinalResults());
                        historyExperimentResultIntent.putExtra("kineticsAnalysisTimeInterval", analysisHistoryRecordDescriptor.getKineticsAnalysisTimeInterval());
                        historyExperimentResultIntent.putExtra("kineticsAnalysisTotalDuration", analysisHistoryRecordDescriptor.getKineticsAnalysisTotalDuration());
                        historyExperimentResultIntent.putExtra("colExecution", analysisHistoryRecordDescriptor.getColExecution());
                        historyExperimentResultIntent.putExtra("colFormat", analysisHistoryRecordDescriptor.getColFormat());
                        historyExperimentResultIntent.putExtra("colContainerName", analysisHistoryRecordDescriptor.getColContainerName());
                        historyExperimentResultIntent.putExtra("colContainerKind", analysisHistoryRecordDescriptor.getColContainerKind());
                        historyExperimentResultIntent.putExtra("colContainerVolume", analysisHistoryRecordDescriptor.getColContainerVolume());
                        historyExperimentResultIntent.putExtra("colContainerMaterial", analysisHistoryRecordDescriptor.getColContainerMaterial());
                        historyExperimentResultIntent.putExtra("colContainerFillingDate", analysisHistoryRecordDescriptor.getColContainerFillingDate());
                        historyExperimentResultIntent.putExtra("colContentState", analysisHistoryRecordDescriptor.getColContentState());
                        historyExperimentResultIntent.putExtra("colContentColor", analysisHistoryRecordDescriptor.getColContentColor());
                        historyExperimentResultIntent.putExtra("colContentKind", analysisHistoryRecordDescriptor.getColContentKind());
                        historyExperimentResultIntent.putExtra("colContentVariety", analysisHistoryRecordDescriptor.getColContentVariety());
                        historyExperimentResultIntent.putExtra("colContentQuantity", analysisHistoryRecordDescriptor.getColContentQuantity());
                        historyExperimentResultIntent.putExtra("colContentYear", analysisHistoryRecordDescriptor.getColContentYear());
                        historyExperimentResultIntent.putExtra("colVineyard", analysisHistoryRecordDescriptor.getColVineyard());
                        historyExperimentResultIntent.putExtra("colDepartment", analysisHistoryRecordDescriptor.getColDepartment());
                        historyExperimentResultIntent.putExtra("colFarm", analysisHistoryRecordDescriptor.getColFarm());
                        historyExperimentResultIntent.putExtra("colWarehouse", analysisHistoryRecordDescriptor.getColWarehouse());
                        historyExperimentResultIntent.putExtra("calibrationFunctionVersion", analysisHistoryRecordDescriptor.getCalibrationFunctionVersion());
                        historyExperimentResultIntent.putExtra("idInDatabaseBackupMicroservice", analysisHistoryRecordDescriptor.getIdInDatabaseBackupMicroservice());
                        historyExperimentResultIntent.putExtra("updateResultInDatabaseBackupMicroservice", analysisHistoryRecordDescriptor.getUpdateResultInDatabaseBackupMicroservice());
                        // Starts the result screen from the adapter's context. For non-type-1
                        // records, the progress dialog was already shown before the Intent was
                        // built.
                        context.startActivity(historyExperimentResultIntent);


                    }
                    // Every event is consumed, so the row's own click or long-click handling never
                    // runs.
                    return true;
                }
            });
        }

        /**
         * Fills the row from one record. A null record changes nothing, so the row keeps whatever
         * it showed before.
         */
        public void bind(AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor){
            if(analysisHistoryRecordDescriptor != null){
                // Stored so that a later tap opens this record.
                this.analysisHistoryRecordDescriptor = analysisHistoryRecordDescriptor;
                TextView titleTextView = v.findViewById(R.id.titleTextView);
                TextView subTitleTextView = v.findViewById(R.id.subTitleTextView);
                TextView locationTextView = v.findViewById(R.id.locationTextView);
                TextView additionalInfoTextView = v.findViewById(R.id.additionalInfoTextView);
                ImageView checkUploadedToMicroservice = v.findViewById(R.id.checkUploadedToBackupMicroservice);
                ImageView checkUploadedToCloud =  v.findViewById(R.id.checkUploadedToCloud);
                TextView checkExportedCSV = v.findViewById(R.id.checkExportedCSV);
                ImageView checkExportedExcel =  v.findViewById(R.id.checkExportedExcel);
                TextView typeTextView = v.findViewById(R.id.typeTextView);
                ImageView typeImageView = v.findViewById(R.id.typeImageView);
                View customSessionView = v.findViewById(R.id.customSessionView);

                // The microservice icon's tooltip is always set to not_synced. Only that icon's
                // visibility changes further down.
                TooltipCompat.setTooltipText(checkUploadedToMicroservice, context.getString(R.string.not_synced));

                String result = "";

                String analysisNameProvidedByTheUser = analysisHistoryRecordDescriptor.getAnalysisNameProvidedByTheUser();

                //get analysis types
                ArrayList<String> currentAnalysisTypes = new ArrayList<>();
                // Parses a string of name:boolean pairs separated by bars and keeps the names
                // whose flag is true. For example, "color:true|numerical:false" gives ["color"].
                // An empty string gives no types, and a pair without a colon throws
                // ArrayIndexOutOfBoundsException.
                String currentAnalysisTypesString  = analysisHistoryRecordDescriptor.getCurrentAnalysisTypes();
                if(!"".equals(currentAnalysisTypesString)){
                    for(int x = 0; x < currentAnalysisTypesString.split("\\|").length; x++){
                        if(Boolean.parseBoolean(currentAnalysisTypesString.split("\\|")[x].split(":")[1])){
                            currentAnalysisTypes.add(currentAnalysisTypesString.split("\\|")[x].split(":")[0]);
                        }
                    }
                }

                String composerExperimentJson = analysisHistoryRecordDescriptor.getComposerExperimentJson();

                //identification of the type and number of selected/analyzed samples
                int numberOfAnalyzedSamples = 0;
                boolean isCustom = false;

                // Parsed into a JsonObject only to check for the is_custom key.
                JsonObject jobj = gson.fromJson(composerExperimentJson, JsonObject.class);
                // Three cases set the sample count. With no is_custom key, or is_custom false, it
                // counts step results whose block type is none of ExecutorFragment,
                // INITIALIZATION_BLOCK and READ_WHITE_BLOCK. With is_custom true, it counts the
                // entries of the decoded results array.
                if(!jobj.has("is_custom")) {
                    customSessionView.setVisibility(View.GONE);
                    for (StepResult stepResult :analysisHistoryRecordDescriptor.getStepResults() ) {
                        if(!"ExecutorFragment".equals(stepResult.getBlockType()) && !"INITIALIZATION_BLOCK".equals(stepResult.getBlockType()) &&
                                !"READ_WHITE_BLOCK".equals(stepResult.getBlockType())){
                            numberOfAnalyzedSamples++;
                        }
                    }
                } else {
                    isCustom = jobj.get("is_custom").getAsBoolean();
                    if (isCustom) { //if is a custom session...
                        customSessionView.setVisibility(View.VISIBLE);
                        String finalResults = analysisHistoryRecordDescriptor.getFinalResults();
                        // The final-results JSON must be an object with a string field named
                        // results. Otherwise the parser or getAsJsonPrimitive throws, and nothing
                        // here catches it.
                        JsonObject partialResult = new JsonParser().parse(finalResults).getAsJsonObject();
                        // The results string goes through AppConstants.decodeResults, and the
                        // output is parsed as a JSON array whose size becomes the sample count.
                        String jsonResults = AppConstants.decodeResults(partialResult.get("results").getAsJsonPrimitive().getAsString());
                        JsonArray jsonArray = new JsonParser().parse(jsonResults).getAsJsonArray();
                        numberOfAnalyzedSamples = jsonArray.size();
                    } else {
                        customSessionView.setVisibility(View.GONE);
                        for (StepResult stepResult : analysisHistoryRecordDescriptor.getStepResults()) {
                            if(!"ExecutorFragment".equals(stepResult.getBlockType()) && !"INITIALIZATION_BLOCK".equals(stepResult.getBlockType()) &&
                                    !"READ_WHITE_BLOCK".equals(stepResult.getBlockType())){
                                numberOfAnalyzedSamples++;
                            }
                        }
                    }
                }

                // When numerical is among the active types, the count is halved with integer
                // division. For example, 5 counted steps show as 2 samples.
                if(currentAnalysisTypes.indexOf("numerical") != -1) {
                    numberOfAnalyzedSamples = numberOfAnalyzedSamples / 2;
                }
                String analyzedStringCustom;
                // Singular wording only when the count is exactly 1, so 0 uses the plural. Custom
                // sessions say selected and the others say analyzed.
                if (numberOfAnalyzedSamples == 1) {
                    analyzedStringCustom = numberOfAnalyzedSamples + " " + ( isCustom ? context.getString(R.string.selected_sample) : context.getString(R.string.analyzed_sample));
                } else {
                    analyzedStringCustom = numberOfAnalyzedSamples + " " + ( isCustom ? context.getString(R.string.selected_samples) : context.getString(R.string.analyzed_samples));
                }

                // The type label and icon show kit unless color is among the active types.
                if(currentAnalysisTypes.indexOf("color") == -1){
                    typeTextView.setText(context.getString(R.string.kit));
                    typeImageView.setImageDrawable(context.getDrawable(R.drawable.qr_code_grey));
                } else {
                    typeTextView.setText(context.getString(R.string.color_analysis_name));
                    typeImageView.setImageDrawable(context.getDrawable(R.drawable.ic_color_grey));
                }

                String flowName = analysisHistoryRecordDescriptor.getExperimentName();
                String exp_info = analysisHistoryRecordDescriptor.getNumericalAnalysisJson();

                // The flow name starts as the experiment name. It is replaced only when the
                // numerical-analysis JSON is neither empty nor {} and AppConstants.getFlowJson
                // returns something other than {} for its flow_id.
                if(!"".equals(exp_info) && !"{}".equals(exp_info)) {
                    // This parse and the flow_id lookup are outside the try, so malformed JSON or
                    // a missing flow_id throws out of bind.
                    JsonObject  obj = new JsonParser().parse(exp_info).getAsJsonObject();
                    String res = AppConstants.getFlowJson(obj.getAsJsonPrimitive("flow_id").getAsString());
                    // The if has no braces and governs only the try that follows.
                    if(!"{}".equals(res))
                        try {
                            JsonObject descr_json =new JsonParser().parse(res).getAsJsonObject();
                            // analysis_title is used as the name of a string resource. If no such
                            // resource exists, getIdentifier returns 0 and getString throws. The
                            // catch below then leaves the experiment name as the title.
                            flowName = context.getString(
                                    context.getResources().getIdentifier(
                                            descr_json.getAsJsonPrimitive("analysis_title").getAsString(),
                                            "string", context.getPackageName()));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }

                // Without braces, the final else pairs with the outer if. With a user-given name
                // the title is "name (kit-label flow, N samples)", or "name (flow, N samples)" for
                // color analyses. Without a name it is "flow (N samples)".
                if(!"".equals(analysisNameProvidedByTheUser))
                    if(currentAnalysisTypes.indexOf("color") == -1) {
                        result = analysisNameProvidedByTheUser + " (" + context.getString(R.string.kit) + " " + flowName + ", " + analyzedStringCustom + ")";
                    } else {
                        result = analysisNameProvidedByTheUser + " (" + flowName + ", " + analyzedStringCustom + ")";
                    }
                else {
                    result = flowName + " (" + analyzedStringCustom + ")";
                }
                titleTextView.setText(result);

                //show the name of the current user
                MainDbDataSource db = new MainDbDataSource(context);
                // The subtitle shows the currently logged-in user, read from the database on every
                // bind, not a user stored with the record.
                subTitleTextView.setText(db.getCurrentUser().getmUsername());
                additionalInfoTextView.setText(analysisHistoryRecordDescriptor.getCreatedAt());
                // The location line is shown only when the description is non-empty. Otherwise it
                // is collapsed so it takes no space.
                if(!"".equals(analysisHistoryRecordDescriptor.getLocationDescription())) {
                    locationTextView.setText(analysisHistoryRecordDescriptor.getLocationDescription());
                    locationTextView.setVisibility(View.VISIBLE);
                } else {
                    //hide if there is no location information
                    locationTextView.setVisibility(View.GONE);

                }

                // Status icons. In demo mode they are reset to their not-done look. With the
                // backup feature off, all four are hidden. Otherwise they reflect the backup id,
                // the cloud id and the exported files.
                if(!demoMode) {
                    //if the cloud is enabled, display the sync and export icons according to the saving state
                    if (backupFeatureEnabled) {
                        //microservice
                        if (preferences.getBoolean(context.getString(R.string.backup_enabled_shared_pref), false)) {
                            // Shown only while the record has no backup-microservice id. When the
                            // backup preference is false, this icon's visibility is not set at all
                            // and keeps its previous state.
                            if ("".equals(analysisHistoryRecordDescriptor.getIdInDatabaseBackupMicroservice())) {
                                checkUploadedToMicroservice.setVisibility(View.VISIBLE);
                            } else {
                                checkUploadedToMicroservice.setVisibility(View.GONE);
                            }
                        }
                        //cloud
                        //get db object
                        MainDbDataSource resultDataSource = new MainDbDataSource(context);
                        //get result
                        AnalysisHistoryRecordDescriptor result2 = resultDataSource.getResultById(analysisHistoryRecordDescriptor.getId());
                        if (!"".equals(result2.getCloudResultId())) {
                            TooltipCompat.setTooltipText(checkUploadedToCloud, context.getString(R.string.results_uploaded_to_cloud));
                            checkUploadedToCloud.setBackgroundResource(R.drawable.ic_cloud_green);
                        } else {
                            TooltipCompat.setTooltipText(checkUploadedToCloud, context.getString(R.string.results_not_uploaded_to_cloud));
                            checkUploadedToCloud.setBackgroundResource(R.drawable.ic_cloud);
                        }
                        String extension = ".csv";
                        String filesFolder = APP_FOLDER_PATH + EXPORTED_FOLDER_NAME;
                        //replace the colons with dashes
                        String fileName = analysisHistoryRecordDescriptor.getCreatedAt().replace(":", "-");
                        //replace any character other than letters, digits, dots and dashes with an _
                        fileName = fileName.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
                        boolean fCSV = false;
                        File directory = new File(filesFolder);
                        // A file counts as exported when its name starts with that prefix and ends
                        // in .csv. The first match stops the scan, and a missing or unreadable
                        // folder leaves the flag false.
                        if(directory.exists()) {
                            File[] files = directory.listFiles();
                            if(files != null) {
                                for (int x = 0; x < files.length; x++) {
                                    String name = files[x].getName();
                                    if(name.startsWith(fileName) && name.endsWith(extension)) {
                                        fCSV = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // The same folder is listed again for .xls. Names ending in .xlsx do not
                        // match this suffix.
                        extension = ".xls";
                        boolean fExcel = false;
                        if(directory.exists()) {
                            File[] files = directory.listFiles();
                            if(files != null) {
                                for (int x = 0; x < files.length; x++) {
                                    String name = files[x].getName();
                                    if(name.startsWith(fileName) && name.endsWith(extension)) {
                                        fExcel = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // When the CSV flag is set, the CSV badge turns green, smaller and boxed.
                        // Otherwise it goes back to grey, larger and without a background. Both
                        // branches set every property, so a reused row is fully restyled.
                        if(fCSV){
                            checkExportedCSV.setTextColor(context.getResources().getColor(R.color.green_500));
                        } else {
                            checkExportedCSV.setTextColor(Color.parseColor("#6E8285"));
                        }
                        if(fCSV) {
                            TooltipCompat.setTooltipText(checkExportedCSV, context.getString(R.string.result_exported) );
                            checkExportedCSV.setTextSize(14);
                            checkExportedCSV.setTextColor((context.getResources().getColor(R.color.green_500)));
                            checkExportedCSV.setBackgroundResource(R.drawable.rounded_corners_button_green);
                        } else {
                            TooltipCompat.setTooltipText(checkExportedCSV, context.getString(R.string.result_not_exported) );
                            checkExportedCSV.setTextSize(18);
                            checkExportedCSV.setTextColor(Color.parseColor("#6E8285"));
                            checkExportedCSV.setBackgroundResource(0);
                        }
                        // The Excel icon switches between the color logo and the black-and-white
                        // logo on the same .xls check.
                        if(fExcel) {
                            TooltipCompat.setTooltipText(checkExportedExcel, context.getString(R.string.result_exported));
                            checkExportedExcel.setBackgroundResource(R.drawable.excel_logo_color);
                        } else {
                            TooltipCompat.setTooltipText(checkExportedExcel, context.getString(R.string.result_not_exported));
                            checkExportedExcel.setBackgroundResource(R.drawable.excel_logo_bw);
                        }
                        // Debug trace of the title, the analysis type and the cloud id for each
                        // bound row.
                        FileLogger.debug(tag, "RECYCLERECYCLE title = " + result + " ; analysisHistoryRecordDescriptor.getAnalysisType() = " + analysisHistoryRecordDescriptor.getAnalysisType() + " ; cloud id = " + analysisHistoryRecordDescriptor.getCloudResultId() );
                    } else {
                        // With the backup feature off, all four status views are hidden.
                        checkUploadedToMicroservice.setVisibility(View.GONE);
                        checkUploadedToCloud.setVisibility(View.GONE);
                        checkExportedCSV.setVisibility(View.GONE);
                        checkExportedExcel.setVisibility(View.GONE);
                    }
                } else {//reset checks in demoMode
                    // Demo mode hides only the microservice icon. The cloud, CSV and Excel views
                    // stay visible in their not-uploaded and not-exported look.
                    checkUploadedToMicroservice.setVisibility(View.GONE);
                    checkUploadedToCloud.setBackgroundResource(R.drawable.ic_cloud);
                    TooltipCompat.setTooltipText(checkExportedCSV, context.getString(R.string.result_not_exported) );
                    checkExportedCSV.setTextSize(18);
                    checkExportedCSV.setTextColor(Color.parseColor("#6E8285"));
                    checkExportedCSV.setBackgroundResource(0);
                    TooltipCompat.setTooltipText(checkExportedExcel, context.getString(R.string.result_not_exported) );
                    checkExportedExcel.setBackgroundResource(R.drawable.excel_logo_bw);
                }
            }
        }
    }

    /**
     * Binds the record at the adapter position. records must already hold that index.
     */
    @Override
    public void onBindViewHolder( HistoryViewHolder holder, int position) {
        //bind
        holder.bind(records.get(position));
    }

    @Override
    public int getItemCount() {
        // The row count is the shared list's current size. A null list throws here.
        return records.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids move when records are inserted or removed above a
        // row.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only reused for the same position.
        // onCreateViewHolder ignores the type and inflates the same layout every time.
        return position;
    }

    @Override
    public HistoryListAdapter.HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent for layout params but does not attach, as RecyclerView
        // requires.
        View v  = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_category_element, parent, false);
        return new HistoryListAdapter.HistoryViewHolder(v);
    }
}
