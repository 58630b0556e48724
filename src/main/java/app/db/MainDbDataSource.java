/*
 * Reads and writes the app's SQLite tables (experiments_results, composer_experiments, users,
 * session, diagnostics, table_calibration, table_delta_e_references and reports_not_uploaded) and
 * turns their rows into model objects. The methods share one SQLiteDatabase field. Most read
 * methods follow one sequence: ask getCurrentSession for the user id, run a parameterised query,
 * walk the cursor from first to last row, and turn each row into an object with
 * readAnalysisRecord, readDeltaERef or an inline constructor call. Write methods fill a
 * ContentValues, call insert, update or delete, and log the outcome through FileLogger. Some
 * methods depend on each other: the backup helpers pick, stamp, flag and clear result rows, and
 * the diagnostics update methods only write to the row whose id insertDiagnostics stored in
 * AppConstants.diagnosticsId.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrerio.braneno.model.AnalysisAdditionalInfo;
import com.calrerio.braneno.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.braneno.model.ComposerExperiment;
import com.calrerio.braneno.model.Session;
import com.calrerio.braneno.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.analysis.AppConstants;
import app.analysis.NetworkCommUtils;
import app.analysis.CalibrationFunction;
import app.analysis.FileLogger;
import app.analysis.ReportEntry;
import app.analysis.SampleRecord;
import app.analysis.StepResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access for the app's SQLite tables through the handle obtained from DbManager. Most methods
 * open the handle into the database field when it is null and pass it to dbManager.close when
 * done. No method here sets the field back to null, so later calls pass the same object again.
 * User-scoped queries filter on the user id of the first session row. With AppConstants.demoMode
 * set, several methods return fixed demo data without touching the database.
 */
public class MainDbDataSource {

    /**
     * Obtained once in the constructor and kept for the object's lifetime. It supplies the handle
     * through open and takes it back through close after nearly every operation.
     */
    private DbManager dbManager;
    /**
     * Passed as the first argument to every FileLogger call, so all log lines from these methods
     * share one filterable tag.
     */
    private final String tag = "MainDbDataSource";
    /**
     * One handle shared by all methods. That includes nested calls: getCurrentSession,
     * markResultsUsingDeletedRef and markResultForBackupUpdate run on this same object while their
     * caller is part way through its own work with it.
     */
    private SQLiteDatabase database = null;
    /**
     * Only the two predefined-experiment loaders use it, to read PredefinedExperiments.json from
     * the app assets.
     */
    private Context context;

    /**
     * Opens nothing. The first method that needs the database opens it lazily through
     * dbManager.open.
     */
    public MainDbDataSource(Context pContext) {
        context = pContext;
        dbManager = DbManager.getInstance(pContext);
    }

    /**
     * Builds a descriptor from a cursor positioned on a row of a SELECT * over
     * experiments_results. Columns are read by position from 0 to 54, so this depends on the
     * table's physical column order, with the backup id at 53 and the update flag at 54. Any
     * exception, such as a column index past the end or malformed step JSON, is caught and null is
     * returned. Some callers (getColorResults, getColorResultsNotCustom) skip that null, while
     * others (getUnfinishedResultsPage, getUnfinishedResults) add it to their list unchanged.
     */
    private AnalysisHistoryRecordDescriptor readAnalysisRecord(Cursor c) {
        try {

            // Created-at and user id are copied into a separate info object as well as passed to
            // the constructor. The object is attached after construction, so both copies hold the
            // same values.
            AnalysisAdditionalInfo analysisAdditionalInfo = new AnalysisAdditionalInfo();
            analysisAdditionalInfo.setCreatedAt(c.getString(1));
            analysisAdditionalInfo.setUserId(c.getLong(2));

            Gson gson = new Gson();
            // Gson needs the TypeToken subclass to keep the generic ArrayList<StepResult> type at
            // runtime. Passing ArrayList.class would produce a list of untyped maps instead of
            // StepResult objects.
            Type listType = new TypeToken<ArrayList<StepResult>>() {
            }.getType();
            // Column 4 is step_results, stored as a JSON array. If the column is SQL NULL,
            // getString returns null, Gson returns null for it, and the descriptor carries a null
            // step list. Callers that loop over it then throw.
            ArrayList<StepResult> stepResults = gson.fromJson(c.getString(4), listType);

            // the experiment id can be null
            long experimentId = -1;
            // When experiment_id is NULL, for example after deleteComposerExperiment or
            // deletePredefinedExperiments cleared the link, callers see -1 instead of 0.
            if (!c.isNull(5)) experimentId = c.getLong(5);

            // NULL is turned into an empty string, so callers cannot tell a NULL backup id from an
            // empty one. The SQL in getFirstPendingBackupResult, however, matches only the empty
            // string.
            String idInDatabaseBackupMicroservice = "";
            if (!c.isNull(53)) idInDatabaseBackupMicroservice = c.getString(53);

            // NULL becomes 0. markResultForBackupUpdate writes 1 to this column and
            // resetBackupUpdateFlag writes 0.
            int updateResultInDatabaseBackupMicroservice = 0;
            if (!c.isNull(54)) updateResultInDatabaseBackupMicroservice = c.getInt(54);

            // Arguments follow the constructor's order, not the column order. Created_at (column
            // 1) comes after analysis_type (column 3), and the step list and experiment id sit
            // between columns 1 and 6. Any new column needs matching edits here, in
            // insertExperimentResult and in updateExperimentResult.
            AnalysisHistoryRecordDescriptor analysisRecord = new AnalysisHistoryRecordDescriptor(c.getLong(0), // record id
                    c.getLong(2), // record user_id
                    c.getInt(3), // record analysis_type
                    c.getString(1), // record created_at
                    stepResults, // record stepResultsList
                    c.getString(6), // record experimentName
                    c.getString(7), // record composerExperimentJson
                    experimentId, // record experimentId
                    c.getString(8), // record currentAnalysisTypes
                    c.getFloat(9), // record lambda
                    c.getString(10), // record experimentMethodId
                    c.getInt(11), // record diagnosticsId
                    c.getString(12), // record LocationDescription
                    c.getDouble(13), // record LocationLat
                    c.getDouble(14), // record LocationLon
                    c.getString(15), // record kit_type
                    c.getString(16), // record batch
                    c.getString(17), // record ref
                    c.getString(18), // record box
                    c.getString(19), // record bestBefore
                    c.getInt(20), // record calibrationFunctionGrade
                    c.getString(21), // record calibrationFunctionParameters
                    c.getString(22), // record MeasureUnit
                    c.getFloat(23), // record LowerThreshold
                    c.getFloat(24), // record UpperThreshold
                    c.getInt(25), // record analysisIsOver
                    c.getString(26), // record analysisFilesFolder
                    c.getString(27), // record analysisStepsStateForBackup
                    c.getString(28), // record analysisNameProvidedByTheUser
                    c.getString(29), // record NumericalAnalysisJson
                    c.getString(30), // record QrCodeContent
                    c.getString(31), // record cloudResultsId
                    c.getString(32), // record FinalResults
                    c.getLong(33), // record kineticsAnalysisTimeInterval
                    c.getLong(34), // record KineticsAnalysisTotalDuration
                    c.getString(35), // record ColExecution
                    c.getString(36), // record ColFormat
                    c.getString(37), // record ColContainerName
                    c.getString(38), // record ColContainerKind
                    c.getString(39), // record ColContainerVolume
                    c.getString(40), // record ColContainerMaterial
                    c.getString(41), // record ColContainerFillingDate
                    c.getString(42), // record ColContentState
                    c.getString(43), // record ColContentColor
                    c.getString(44), // record ColContentKind
                    c.getString(45), // record ColContentVariety
                    c.getString(46), // record ColContentQuantity
                    c.getString(47), // record ColContentYear
                    c.getString(48), // record ColVineyard
                    c.getString(49), // record ColDepartment
                    c.getString(50), // record ColFarm
                    c.getString(51), // record ColWarehouse
                    c.getInt(52), // record calibrationFunctionVersion
                    idInDatabaseBackupMicroservice, // record id_in_database_backup_microservice
                    updateResultInDatabaseBackupMicroservice); // record update_result_in_database_backup_microservice
            analysisRecord.setAnalysisAdditionalInfo(analysisAdditionalInfo);

            return analysisRecord;
        } catch (Exception e) {
            // The failure is only printed to standard error. No FileLogger line records which row
            // could not be read.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a table_delta_e_references row by position: column 1 is skipped and column 2 fills the
     * second constructor argument. Chroma, hue, L, A and B (columns 10 to 14) are read as text and
     * parsed with Float.parseFloat. A NULL or non-numeric value in any of them throws, and the
     * whole record comes back as null.
     */
    private SampleRecord readDeltaERef(Cursor c) {
        try {

            // insertDeltaERef stores these five values as floats. Here they come back through
            // getString and parseFloat, so a value such as 31.6 makes the round trip as text
            // before becoming a float again.
            return new SampleRecord(c.getLong(0), // record id
                    c.getLong(2),
                    c.getString(3), // record session_name
                    c.getString(4), // record session_date
                    c.getString(5), // record sample_name
                    c.getString(6), // record a430
                    c.getString(7), // record a700
                    c.getString(8), // record ebc
                    c.getString(9), // record asbc
                    Float.parseFloat((c.getString(10))), // record chroma
                    Float.parseFloat((c.getString(11))), // record hue
                    Float.parseFloat((c.getString(12))), // record L
                    Float.parseFloat((c.getString(13))), // record A
                    Float.parseFloat((c.getString(14))), // record B
                    c.getString(15), // record description
                    c.getString(16)); // record userProvidedSampleId
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Searches for all the analysis sessions which use the ref sample
     * having id deltaERefId as reference for delta E computation and sets
     * the flag "update_result_in_database_backup_microservice" to true
     * so that the backup service resubmits the result update request
     *
     * @param deltaERefId id of the ref sample
     */
    private void markResultsUsingDeletedRef(long deltaERefId) {
        // The handle is opened before getCurrentSession runs. That call works on the same field
        // and passes it to dbManager.close on success, so the rawQuery below reuses that object.
        if (database == null) database = dbManager.open();

        // The user id comes from the single session row. If the session read failed, session is
        // null and the query arguments throw a NullPointerException.
        Session session = getCurrentSession();
        // Only color results with a non-empty backup id are scanned. A NULL id also fails the <>
        // test under SQL's three-valued logic. Rows never uploaded are already picked up by
        // getFirstPendingBackupResult through their empty id, so only rows already on the backup
        // service need the flag.
        String selectQuery = "SELECT id, step_results FROM experiments_results WHERE user_id = ? " +
                "AND id_in_database_backup_microservice <> ? AND experimentMethodId = 'color' ";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId()), ""});
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                long currentId = cursor.getLong(0);

                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<StepResult>>() {
                }.getType();
                // Every row is parsed, even when tracking is off. A NULL step_results column
                // yields a null list, and the for loop below then throws when tracking is on.
                ArrayList<StepResult> stepResults = gson.fromJson(cursor.getString(1), listType);
                boolean idFoundInResults = false;
                // With AppConstants.trackDeletedRefs off, every row is still read and parsed but
                // nothing is ever marked.
                if (AppConstants.trackDeletedRefs) {
                    for (StepResult sR : stepResults) {
                        if (sR.getSampleName() == null) continue;
                        else {
                            // A step matches only when its reference id is positive and equal to
                            // the one passed in, so steps with 0 or a negative id never match.
                            // Example: deltaERefId 7 with steps whose ref ids are 0, 7 and 7
                            // matches on the second step, and the break stops the loop there.
                            if (sR.getRefForDeltaEId() > 0 && deltaERefId == (sR.getRefForDeltaEId())) {
                                idFoundInResults = true;
                                break;
                            }
                        }
                    }
                }

                if (idFoundInResults) {
                    // The row is flagged through markResultForBackupUpdate. That call reads the
                    // session again and passes the shared handle to dbManager.close while this
                    // cursor is still being walked.
                    FileLogger.debug(tag, "DEL_REF : -------> Marking session "+
                            currentId +" to be updated on the backup service db because it uses the deleted ref for DeltaE sample");
                    // mark the result for update (to be done from the backup service)
                    markResultForBackupUpdate(currentId);
                }

                cursor.moveToNext();
            }
        }
        // The handle is not given to dbManager.close here. Every caller (deleteDeltaERef and the
        // three updateDeltaERef methods) closes it after this returns.
        cursor.close();
    }

    // from this point on a set of functions to manipulate the tables

    public AnalysisHistoryRecordDescriptor getFirstPendingBackupResult(){
        AnalysisHistoryRecordDescriptor arhd = null;
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();
        // order asc non desc !
        String selectQuery = "SELECT * FROM experiments_results WHERE user_id = ? " +
                "AND analysis_is_over = ? AND (id_in_database_backup_microservice = ? " +
                "OR update_result_in_database_backup_microservice = ? ) " +
                "ORDER BY created_at ASC LIMIT 1";
        // Placeholders bind in order: user id, analysis_is_over = 1, empty backup id, update flag
        // 1. A row whose backup id is NULL is picked only if its flag is 1.
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId()),"1","","1"});
        if (!cursor.moveToFirst()) {
        } else {
            // LIMIT 1 means this loop runs at most once. The loop form simply keeps the last
            // readable row.
            while (!cursor.isAfterLast()) {
                AnalysisHistoryRecordDescriptor analysisRecord = readAnalysisRecord(cursor);
                if (analysisRecord != null) {
                    arhd = analysisRecord;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbManager.close(database);
        return arhd;
    }


    /**
     * Overwrites final_results of one experiments_results row, chosen by primary key. Returns the
     * count from SQLiteDatabase.update, which is 0 when no row has that id.
     */
    public int updateFinalResults(String finalResults, long id) {
        FileLogger.debug(tag, "Updating finalResults for experiment result having id " + id + "...");
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("final_results", finalResults);

        // The id is concatenated into the clause. Because it is a long, the text can only be a
        // number, for example id=42.
        String whereClause = "id=" + id;

        int updatedRows = database.update("experiments_results", values, whereClause, null);
        dbManager.close(database);

        if (updatedRows == -1) {
            FileLogger.error(tag, "An error occurred while updating finalResults");
        } else {
            FileLogger.debug(tag, "element finalResults correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Returns the finished color results of the current user whose composed_experiment JSON has no
     * is_custom key or has it set to false. getCustomColorResults returns the opposite set from
     * the same rows.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getColorResultsNotCustom() {
        ArrayList<AnalysisHistoryRecordDescriptor> sessionsList = new ArrayList<>();
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT * FROM experiments_results WHERE user_id = ?" +
                " AND experimentMethodId = 'color' AND analysis_is_over = ?";


        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId()), "1"});
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                AnalysisHistoryRecordDescriptor analysisRecord = readAnalysisRecord(cursor);
                // A row that cannot be read (null) is skipped.
                JsonObject compExpJSONObject = analysisRecord == null ? null : new Gson().fromJson(analysisRecord.getComposerExperimentJson(), JsonObject.class);
                // Because && binds tighter than ?:, this reads as (object not null and has key) ?
                // value : false. A NULL composed_experiment makes fromJson return null, so that
                // row counts as not custom.
                boolean isCustom = compExpJSONObject != null && compExpJSONObject.has("is_custom") ? compExpJSONObject.get("is_custom").getAsBoolean() : false;

                // Rows that readAnalysisRecord could not build are dropped here, even when they
                // are not custom.
                if (analysisRecord != null && !isCustom) sessionsList.add(analysisRecord);
                cursor.moveToNext();
            }
        }

        cursor.close();
        dbManager.close(database);

        return sessionsList;
    }

    /**
     * Writes the picture path to the users row whose id is the session's user id. The session is
     * read before the handle is opened, and a missing session throws a NullPointerException at
     * getmUserId.
     */
    public long updateUserPicturePath(String profilePicturePath) {
        long id = getCurrentSession().getmUserId();
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("profile_image_path", profilePicturePath);

        String whereClause = "id = " + id;

        long updatedRows = database.update("users", values, whereClause, null);
        dbManager.close(database);

        if (updatedRows == -1) {
            FileLogger.error(tag, "User picture path not updated!");
        }

        return updatedRows;
    }

    /**
     * Finds a composer experiment by method id without filtering on user. If several rows match,
     * the first row the cursor yields is used, and with no ORDER BY that order is not defined.
     * Returns null when nothing matches.
     */
    public ComposerExperiment getComposerExperimentByMethodId(String pExperimentMethodId) {
        ComposerExperiment result = null;
        if (database == null) database = dbManager.open();

        // Select All Query
        String selectQuery = "SELECT * FROM composer_experiments WHERE experimentMethodId = ?";
        FileLogger.debug(tag, selectQuery);
        // pExperimentMethodId is passed as a bound argument, so its text is never read as SQL.
        Cursor c = database.rawQuery(selectQuery, new String[]{pExperimentMethodId});

        // Check if the query into database succeeded.
        FileLogger.debug(tag, "c.getCount() = " + c.getCount());

        if (c.getCount() > 0) {

            // Retreive composer experiment.
            c.moveToNext();
            // Columns are looked up by name here, so this reader does not depend on column order,
            // unlike readAnalysisRecord. The same constructor call is repeated in the three list
            // methods below.
            result = new ComposerExperiment(c.getString(c.getColumnIndex("composed_experiment_name")),
                    c.getLong(c.getColumnIndex("id")),
                    c.getLong(c.getColumnIndex("user_id")),
                    c.getString(c.getColumnIndex("created_at")),
                    c.getString(c.getColumnIndex("last_modified")),
                    c.getString(c.getColumnIndex("composed_experiment")),
                    c.getString(c.getColumnIndex("composed_experiment_icon")),
                    c.getString(c.getColumnIndex("composed_experiment_description")),
                    c.getString(c.getColumnIndex("composed_experiment_duration")),
                    c.getLong(c.getColumnIndex("experiment_id")),
                    c.getString(c.getColumnIndex("current_analysis_types")),
                    c.getInt(c.getColumnIndex("is_a_predefined_experiment")),
                    c.getString(c.getColumnIndex("experimentMethodId")));


            c.close();
            // Closing database connection
            dbManager.close(database);

        } else {
            c.close();
            dbManager.close(database);
            FileLogger.error(tag, "getComposerExperimentsFromDbByExperimentMethodId query failed!");
        }

        return result;
    }

    /**
     * Update the session token and its expiration timestamp.
     *
     * @param id           session record id.
     * @param token        session token value.
     * @param tokenExpires timestamp of the session token expiration date.
     * @param tokenType    session token type.
     * @param tokenScope   session token scope.
     * @param tokenRefresh session token refresh token.
     * @return number of rows affected
     */
    public long updateSessionToken(long id, String token, int tokenExpires, String tokenType, String tokenScope, String tokenRefresh) {
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("col_token", token);
        values.put("col_token_expires", tokenExpires);
        values.put("col_token_type", tokenType);
        values.put("col_token_scope", tokenScope);
        values.put("col_token_refresh", tokenRefresh);

        // Targets the session row by its own primary key, not by user id. A wrong id updates
        // nothing and returns 0.
        String whereClause = "id=" + id;

        long updatedRows = database.update("session", values, whereClause, null);
        dbManager.close(database);

        if (updatedRows == -1) {
            FileLogger.error(tag, "An error occurred while updating the experiment");
        } else {
            FileLogger.debug(tag, "Session correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Counts the user's rows with analysis_is_over = 0 through DatabaseUtils.longForQuery, which
     * returns the first column of the first result row. This method does not pass the handle to
     * dbManager.close afterwards.
     */
    public int countUnfinishedResults() {
        Session session = getCurrentSession();

        if (database == null) database = dbManager.open();

        String countQuery = "SELECT COUNT(*) FROM experiments_results WHERE user_id = ? AND analysis_is_over = ?";
        long unfinishedResultsCount = DatabaseUtils.longForQuery(database, countQuery,
                new String[]{String.valueOf(session.getmUserId()),"0"});
        // The cast to int is exact up to Integer.MAX_VALUE rows. Beyond that the value would wrap
        // to a negative number.
        return (int) unfinishedResultsCount;
    }

    /**
     * Stores the user-chosen label for one result. The id is the experiments_results primary key,
     * not a backup or cloud id.
     */
    public int updateSessionName(String name, long id) {
        FileLogger.debug(tag, "Updating session name for experiment result having id " + id + "...");
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("analysis_name_provided_by_the_user", name);

        String whereClause = "id=" + id;

        int updatedRows = database.update("experiments_results", values, whereClause, null);
        dbManager.close(database);

        if (updatedRows == -1) {
            FileLogger.error(tag, "An error occurred while updating the session name");
        } else {
            FileLogger.debug(tag, "Session name correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Same filter as countColorResults, but COUNT(*) also counts rows whose kit_type is NULL,
     * which COUNT(kit_type) skips. The handle is not passed to dbManager.close.
     */
    public int countCompletedColorResults() {
        Session session = getCurrentSession();

        if (database == null) database = dbManager.open();

        String countQuery = "SELECT COUNT(*) FROM experiments_results WHERE user_id = ?" +
                " AND experimentMethodId = 'color'  AND analysis_is_over = ?";
        long colorResultsCount = DatabaseUtils.longForQuery(database, countQuery,
                new String[]{String.valueOf(session.getmUserId()), "1"});
        return (int) colorResultsCount;
    }

    /**
     * Serializes the list with Gson into the step_results column, in the same JSON format
     * readAnalysisRecord parses back. A null list is written as the literal text null.
     */
    public int updateStepResults(ArrayList<StepResult> stepResults, long id) {
        FileLogger.debug(tag, "Updating stepResults for experiment result having id " + id + "...");
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        Gson gson = new Gson();
        String jsonStepResults = gson.toJson(stepResults);
        values.put("step_results", jsonStepResults);

        String whereClause = "id=" + id;

        int updatedRows = database.update("experiments_results", values, whereClause, null);
        dbManager.close(database);

        if (updatedRows == -1) {
            FileLogger.error(tag, "An error occurred while updating the experiment result");
        } else {
            FileLogger.debug(tag, "Experiment result correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Count the composer experiments having a certain experiment id in the db.
     *
     * @return count
     */
    public int countComposerExperiments(int experimentId) {
        // Demo mode skips the database and reports no experiments, so callers see 0 for every
        // experimentId.
        if (!AppConstants.demoMode) {
            Session session = getCurrentSession();

            if (database == null) database = dbManager.open();

            String countQuery = "SELECT COUNT(*) FROM composer_experiments WHERE user_id = ? AND experiment_id = ?";
            long composerExperimentsCount = DatabaseUtils.longForQuery(database, countQuery,
                    new String[]{String.valueOf(session.getmUserId()), String.valueOf(experimentId)});
            return (int) composerExperimentsCount;
        } else {
            return 0;
        }
    }

    /**
     * Modifies a user's country.
     *
     * @param id user record id
     * @return number of rows affected
     */
    public long updateUserCountry(User user, long id) {
        FileLogger.debug(tag, "Updating country to " + user.getCountry() + " for user having id " + id + "...");
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("country", user.getCountry());

        String whereClause = "id = " + id;

        long updatedRows = database.update("users", values, whereClause, null);
        dbManager.close(database);

        if (updatedRows == -1) {
            FileLogger.error(tag, "User not updated!");
        } else {
            FileLogger.debug(tag, "User info correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Counts finished rows of every method for the user. getResultCounts()[1] walks the same rows
     * and reaches the same number unless a row throws while being parsed there.
     */
    public int countCompletedResults() {
        Session session = getCurrentSession();

        if (database == null) database = dbManager.open();

        String countQuery = "SELECT COUNT(*) FROM experiments_results WHERE user_id = ? AND analysis_is_over = ?";
        long completedResultsCount = DatabaseUtils.longForQuery(database, countQuery,
                new String[]{String.valueOf(session.getmUserId()), "1"});
        return (int) completedResultsCount;
    }

    /**
     * Modifies a user's deleted_results_while_offline.
     *
     * @param id user record id
     * @return number of rows affected
     */
    public long updateDeletedResultsWhileOffline(long id, String deletedResultsWhileOffline) {
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("deleted_results_while_offline", deletedResultsWhileOffline);

        String whereClause = "id = " + id;

        long updatedRows = database.update("users", values, whereClause, null);
        dbManager.close(database);

        if (updatedRows == -1) {
            FileLogger.error(tag, "User deleted results while offline not updated!");
        } else {
            FileLogger.debug(tag, "User deleted results while offline correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Reads the first row of the session table with no ordering or filter, so a single session row
     * is assumed. Returns null when the table is empty or the read fails. In demo mode it builds a
     * session with id 0 and user id -1 without touching the database, and every user-scoped query
     * then filters on user_id -1.
     */
    public Session getCurrentSession() {
        Session session = null;

        if (!AppConstants.demoMode) {
            try {
                // Opens the shared field only if it is null. A caller that opened it first gets
                // the same handle, and the dbManager.close below on the success path is applied to
                // it.
                if (database == null) database = dbManager.open();

                // Select All Query
                String selectQuery = "SELECT * FROM session";
                Cursor c = database.rawQuery(selectQuery, null);

                // moveToFirst returns false on an empty table, which leads to the error branch and
                // a null result.
                if (c != null && c.moveToFirst()) { // check if query returned rows
                    // Columns are read by name. id and user_id are read with getInt and widen back
                    // to long wherever getmUserId feeds a query.
                    session = new Session(c.getInt(c.getColumnIndex("id")),
                            c.getInt(c.getColumnIndex("user_id")),
                            c.getString(c.getColumnIndex("created_at")),
                            c.getString(c.getColumnIndex("col_token")),
                            c.getInt(c.getColumnIndex("col_token_expires")),
                            c.getString(c.getColumnIndex("col_token_type")),
                            c.getString(c.getColumnIndex("col_token_scope")),
                            c.getString(c.getColumnIndex("col_token_refresh")));

                    c.close();
                    // The handle is handed to dbManager.close only on success. The empty-table
                    // path closes the cursor but leaves the handle as it is.
                    dbManager.close(database);
                } else {
                    if (c != null) c.close();
                    FileLogger.error(tag, "An error occurred while getting the current session from the database");
                }
            } catch (Exception e) {
                // On any exception the stack trace is printed and null is returned, as for an
                // empty table.
                e.printStackTrace();

                // Any exception here, including a column that getColumnIndex cannot find, gives
                // the same null as an empty table.
                return null;
            }
        } else {
            // create a fake session
            session = new Session(0, -1, "", "", -1, "", "", "");
        }

        return session;
    }

    /**
     * Changes only first_name, last_name and role. Country, uuid, picture path, accepted
     * conditions and the offline-deletion list each have their own update method.
     */
    public long updateUser(User user, long id) {
        FileLogger.debug(tag, "Updating user having id " + id + "...");
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("first_name", user.getmFirstName());
        values.put("last_name", user.getmLastName());
        values.put("role", user.getmRole());

        String whereClause = "id = " + id;

        long updatedRows = database.update("users", values, whereClause, null);
        dbManager.close(database);

        if (updatedRows == -1) {
            FileLogger.error(tag, "User not updated!");
        } else {
            FileLogger.debug(tag, "User info correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Returns every delta E reference of the current user in cursor order. readDeltaERef returns
     * null for a row it cannot parse, and that null is added to the list as is, so callers must
     * expect null entries.
     */
    public ArrayList<SampleRecord> getAllDeltaERefs() {
        ArrayList<SampleRecord> deltaERefRecords = new ArrayList<>();
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT * FROM table_delta_e_references WHERE user_id = ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId())});
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                deltaERefRecords.add(readDeltaERef(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbManager.close(database);
        return deltaERefRecords;
    }

    /**
     * Modifies a user's uuid.
     *
     * @param id user record id
     * @return number of rows affected
     */
    public long updateUserUuid(String uuid, long id) {
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("uuid", uuid);

        String whereClause = "id = " + id;

        long updatedRows = database.update("users", values, whereClause, null);
        dbManager.close(database);

        if (updatedRows == -1) {
            FileLogger.error(tag, "User UUID not updated!");
        } else {
            FileLogger.debug(tag, "User info correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Returns composed_experiment of the user's composer experiment with this id, or null when
     * there is none. Although every matching row is collected, only the first entry is returned.
     */
    public String getExperimentJsonById(long experimentId) {
        Session session = getCurrentSession();
        List<String> jsons = new ArrayList<>();

        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT composed_experiment FROM composer_experiments WHERE user_id = ? AND id = ?";
        Cursor c = database.rawQuery(selectQuery,
                new String[]{String.valueOf(session.getmUserId()), String.valueOf(experimentId)});

        // Check if the query into database succeeded.
        if (c != null) {
            // The counter only numbers the debug log lines. It plays no part in the result.
            int i = 1;

            while (c.moveToNext()) {
                String json = c.getString(c.getColumnIndex("composed_experiment"));
                jsons.add(json);
                FileLogger.debug(tag, i + ": " + json);
                i++;
            }
        } else {
            FileLogger.error(tag, "getExperimentJsonById query failed!");
        }

        c.close();
        // Closing database connection
        dbManager.close(database);

        if (jsons.size() > 0) {
            return jsons.get(0);

        } else {
            return null;
        }
    }

    /**
     * Sets the id for a session received by the backup microservice
     * after a backup has been succesful
     *
     * @param onAPIId  id received by the microservice
     * @param onDBDate date used to point to the session
     * @return number of rows affected
     */
    public int setBackupIdForResult(String onAPIId, String onDBDate) {
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("id_in_database_backup_microservice", onAPIId);

        // The match uses the creation timestamp within the user's rows, so every row of that user
        // with exactly this created_at text receives the id. The return value counts all of them.
        // The user id is concatenated into the SQL, while the date is bound as an argument.
        String whereClause = "user_id = " + session.getmUserId() + " AND created_at = ?";

        int updatedRows = database.update("experiments_results", values, whereClause, new String[]{onDBDate});
        dbManager.close(database);

        if (updatedRows == -1) {

            FileLogger.error(tag, "TEST_DB_BACKUP_ON_MICROSERVICE : Id received from microservice ("
                    +onAPIId+") not set for session at date "+onDBDate);
        } else {
            FileLogger.debug(tag, "TEST_DB_BACKUP_ON_MICROSERVICE : Id received from microservice ("
                    +onAPIId+") set for session at date "+onDBDate);
        }

        return updatedRows;
    }

    /**
     * Returns the highest backup id among the user's finished, uploaded results, as text, or "-1"
     * when there are none. CAST makes the maximum numeric: ids '9' and '10' give 10, whereas a
     * text max would pick '9'.
     */
    public String getLastBackedUpId() {

        String lastOwnedIdOfRecordBackedUpOnTheMicroservice = "-1";
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();
        String selectQuery = "SELECT max(CAST(id_in_database_backup_microservice AS INTEGER)) " +
                "FROM experiments_results WHERE user_id = ? AND analysis_is_over = ?" +
                " AND id_in_database_backup_microservice <> '' ";

        Cursor c = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId()), "1"});
        if (!c.moveToFirst()) {
        } else {
            while (!c.isAfterLast()) {
                // An aggregate with no matching rows still returns one row, holding NULL.
                // getString then returns null, and the check after the loop turns that into "-1".
                lastOwnedIdOfRecordBackedUpOnTheMicroservice = c.getString(0);
                c.moveToNext();
            }
        }
        c.close();
        // Closing database connection
        dbManager.close(database);

        FileLogger.debug(tag, "TEST_DB_BACKUP_ON_MICROSERVICE: lastOwnedIdOfRecordBackedUpOnTheMicroservice = " +
                lastOwnedIdOfRecordBackedUpOnTheMicroservice);

        if (lastOwnedIdOfRecordBackedUpOnTheMicroservice != null) {

            return lastOwnedIdOfRecordBackedUpOnTheMicroservice;
        } else {

            return "-1";
        }
    }

    /**
     * Returns up to 12 queued reports, or null instead of an empty list when the table is empty.
     * With no ORDER BY, which 12 come back is up to SQLite. Columns are read by position as id,
     * json and type, and the queue is not filtered by user.
     */
    public ArrayList<ReportEntry> getReportsNotUploaded() {

        ArrayList<ReportEntry> reportEntries = new ArrayList<>();

        if (database == null) database = dbManager.open();

        // Select All Query
        String selectQuery = "SELECT * FROM reports_not_uploaded LIMIT 12";
        Cursor c = database.rawQuery(selectQuery, new String[]{});
        if (!c.moveToFirst()) {

            // Callers must check for null before iterating, since an empty queue returns null
            // rather than an empty list.
            reportEntries = null;
        } else {

            while (!c.isAfterLast()) {

                long id = c.getLong(0);
                String json = c.getString(1);
                String type = c.getString(2);
                ReportEntry reportEntry = new ReportEntry(id, json, type);

                reportEntries.add(reportEntry);

                c.moveToNext();
            }
        }

        c.close();
        // Closing database connection
        dbManager.close(database);

        return reportEntries;
    }

    /**
     * COUNT(cloud_results_id) together with <> '' counts only rows with a non-empty, non-NULL
     * cloud id. Unlike the other counters, unfinished rows are included.
     */
    public int countCloudResults() {
        Session session = getCurrentSession();

        if (database == null) database = dbManager.open();

        String countQuery = "SELECT COUNT(cloud_results_id)  FROM experiments_results" +
                " WHERE user_id = ? AND cloud_results_id <> ''";
        long cloudResultsCount = DatabaseUtils.longForQuery(database, countQuery,
                new String[]{String.valueOf(session.getmUserId())});

        dbManager.close(database);

        return (int) cloudResultsCount;
    }

    /**
     * Counts the user's finished color results. Because it counts kit_type, rows with a NULL
     * kit_type are left out, which makes it differ from countCompletedColorResults.
     */
    public int countColorResults() {
        Session session = getCurrentSession();

        if (database == null) database = dbManager.open();

        String countQuery = "SELECT COUNT(kit_type)  FROM experiments_results WHERE user_id = ?" +
                " AND experimentMethodId = 'color' AND analysis_is_over = ?";
        long colorResultsCount = DatabaseUtils.longForQuery(database, countQuery,
                new String[]{String.valueOf(session.getmUserId()), "1"});

        dbManager.close(database);

        return (int) colorResultsCount;
    }

    /**
     * kitType is bound and compared with = as stored text, so a value differing only in letter
     * case does not match.
     */
    public int countResultsByKitType(String kitType) {
        Session session = getCurrentSession();

        if (database == null) database = dbManager.open();

        String countQuery = "SELECT COUNT(kit_type)  FROM experiments_results WHERE user_id = ?" +
                " AND kit_type = ? AND analysis_is_over = ?";
        long kitTypeResultsCount = DatabaseUtils.longForQuery(database, countQuery,
                new String[]{String.valueOf(session.getmUserId()), kitType, "1"});

        dbManager.close(database);

        return (int) kitTypeResultsCount;
    }

    /**
     * Splits the given QR text on '|' and compares fields 4, 5 and 6 with those of every stored
     * result of the user whose QR text splits into exactly 8 fields. For each match it counts the
     * steps whose X is not dark, ref or blank, then halves the grand total once. The argument must
     * split into at least 7 fields, or parts[6] throws ArrayIndexOutOfBoundsException.
     */
    public int countMatchingQrResults(String qrCodeContentPortion) {

        Gson gson = new Gson();
        int resultsPerformedWithMatchingQR = 0;
        // The pipe is a regex metacharacter, so it is escaped. String.split also drops trailing
        // empty fields, so "a|b||" gives 2 parts, not 4.
        String[] parts = qrCodeContentPortion.split("\\|"); // delimiter '|' has first to be escaped

        String elem4 = parts[4];
        String elem5 = parts[5];
        String elem6 = parts[6];

        Session session = getCurrentSession();

        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT qr_code_content, step_results FROM experiments_results WHERE user_id = ?";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId())});
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                String qrContent = cursor.getString(0);
                // A NULL qr_code_content throws a NullPointerException here. A stored value ending
                // in '|' loses its trailing empty fields, may no longer have 8 parts, and is then
                // skipped.
                String[] qrContentParts = qrContent.split("\\|"); // delimiter '|' has first to be escaped
                if (qrContentParts.length == 8) {

                    FileLogger.debug(tag, "-------- Current QR content = " + qrContent);
                    String tempElem4 = qrContentParts[4];
                    String tempElem5 = qrContentParts[5];
                    String tempElem6 = qrContentParts[6];

                    FileLogger.debug(tag, "---------------------- comparing " +
                            tempElem4 + " to " + elem4 + " , " +
                            tempElem5 + " to " + elem5 + " , " +
                            tempElem6 + " to " + elem6);

                    // consider samples having the same qr content
                    if (elem4.equals(tempElem4) && elem5.equals(tempElem5) && elem6.equals(tempElem6)) {

                        // this is to filter out dark-ref but any step could be considered
                        Type stepResultsType = new TypeToken<ArrayList<StepResult>>() {
                        }.getType();
                        // This Gson instance is created once per call, while the TypeToken above
                        // is rebuilt for each matching row.
                        ArrayList<StepResult> stepResultsList = gson.fromJson(cursor.getString(1), stepResultsType);
                        for (StepResult stepResult : stepResultsList) {

                            // getX() is the receiver of equals, so a step whose X is null throws a
                            // NullPointerException.
                            if (!stepResult.getX().equals(NetworkCommUtils.spectrumTypeDark) &&
                                    !stepResult.getX().equals(NetworkCommUtils.spectrumTypeRef) &&
                                    !stepResult.getX().equals(NetworkCommUtils.spectrumTypeBlank)) {

                                resultsPerformedWithMatchingQR++;
                            }
                        }
                    }
                }
                cursor.moveToNext();
            }
            // Halving happens once on the grand total, with integer division. Two matching results
            // with 3 counted steps each give 6 / 2 = 3, whereas halving each row would give 1 + 1
            // = 2. An empty cursor skips this line and returns 0.
            resultsPerformedWithMatchingQR = resultsPerformedWithMatchingQR / 2;
        }

        cursor.close();
        dbManager.close(database);


        return resultsPerformedWithMatchingQR;

    }

    /**
     * Returns the oldest created_at among the user's finished results, or an empty string when
     * there is none. ORDER BY on this text matches time order only when every timestamp uses the
     * same fixed-width, most-significant-first format.
     */
    public String getFirstResultDate() {
        String date = "";
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT created_at FROM experiments_results WHERE user_id = ?" +
                " AND analysis_is_over = ? ORDER BY created_at ASC LIMIT 1";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId()), "1"});
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                date = cursor.getString(0);
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbManager.close(database);

        return date;
    }

    /**
     * Returns the user's unfinished results, newest id first, 12 per call. page is used directly
     * as the row OFFSET, not as a page index: page 0 returns rows 1 to 12, page 12 returns rows 13
     * to 24, and page 1 returns rows 2 to 13.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getUnfinishedResultsPage(int page) {

        ArrayList<AnalysisHistoryRecordDescriptor> sessionsList = new ArrayList<>();
        Session session = getCurrentSession();

        // Select All Query
        String selectQuery = "SELECT * FROM experiments_results WHERE user_id = ? AND analysis_is_over = ?" +
                " ORDER BY id DESC LIMIT 12 OFFSET " + page;
        if (database == null) database = dbManager.open();
        // Execute the query
        Cursor c = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId()), "0"});

        // Check if the query into database succeeded.
        if (!c.moveToFirst()) { // check if query returned no rows
            FileLogger.error(tag, "Empty cursor returned");

        } else { // loop on cursor results adding them to sessionsList

            while (!c.isAfterLast()) {
                // readAnalysisRecord may return null, and that null is added to the list
                // unchanged.
                sessionsList.add(readAnalysisRecord(c));
                c.moveToNext();
            }
        }

        c.close();
        //Closing database connection
        dbManager.close(database);

        return sessionsList;
    }

    /**
     * Returns an empty string when the user row is missing. A NULL profile_image_path column comes
     * back as null from getString.
     */
    public String getProfileImagePath() {
        String userProfileImagePath = "";
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT profile_image_path FROM users WHERE id = ?";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId())});
        // Check if the query into database succeeded.
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                userProfileImagePath = cursor.getString(cursor.getColumnIndex("profile_image_path"));
            }

            cursor.close();
        }
        dbManager.close(database);
        return userProfileImagePath;
    }

    /**
     * Looks up a reference by primary key only, with no user filter. Returns null when the row is
     * absent or readDeltaERef cannot parse it. Demo mode never touches the database.
     */
    public SampleRecord getDeltaERefById(long sampleId) {
        SampleRecord sampleRecord = null;
        if (!AppConstants.demoMode) {

            if (database == null) database = dbManager.open();

            String selectQuery = "SELECT * FROM table_delta_e_references WHERE id = ?";
            Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(sampleId)});
            if (!cursor.moveToFirst()) { // check if query returned no rows

                sampleRecord = null;
            } else {

                sampleRecord = readDeltaERef(cursor);
            }
            cursor.close();
            // Closing database connection
            dbManager.close(database);

        } else {
            // Fixed in-memory reference for demo mode, so screens that need a delta E reference
            // still get one without any stored data.
            sampleRecord = new SampleRecord(0, -1,
                    "",
                    "2022-01-12 10:26:59",
                    "Ref wine",
                    "",
                    "",
                    "",
                    "",
                    31.6f,
                    85.94f,
                    74.4f,
                    2.32f,
                    31.51f,
                    "",
                    "");
        }
        return sampleRecord;
    }

    /**
     * The query filters on the current user as well as the id, so a row with this id that belongs
     * to another user yields null.
     */
    public AnalysisHistoryRecordDescriptor getResultById(long resultId) {
        AnalysisHistoryRecordDescriptor analysisRecord = null;
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();
        // Select All Query
        String selectQuery = "SELECT * FROM experiments_results WHERE user_id = ? AND id = ?";

        Cursor c = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId()), String.valueOf(resultId)});
        if (!c.moveToFirst()) { // check if query returned no rows
            analysisRecord = null;
        } else {

            analysisRecord = readAnalysisRecord(c);
        }
        c.close();
        // Closing database connection
        dbManager.close(database);

        return analysisRecord;
    }

    /**
     * Returns null when there is no session or when getUserById finds no row. In demo mode the
     * built user has id -1, the same user id getCurrentSession puts in its demo session.
     */
    public User getCurrentUser() {
        User currentUser = null;

        if (!AppConstants.demoMode) {

            Session currentSession = getCurrentSession();
            if (currentSession != null) currentUser = getUserById(currentSession.getmUserId());
        } else {
            // create a fake user
            currentUser = new User(-1L,
                    "Demo",
                    "Team",
                    "demo_team",
                    "Demo Labs",
                    "demo@mail.example",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "US",
                    "",
                    "");
        }

        return currentUser;
    }

    /**
     * Retrieves the list of composer experiments whose name and composed_experiment
     * json field match those specified as arguments, from the database of the signed in user.
     *
     * @param pExperimentName name of the experiments.
     * @param json            experiment method json string.
     * @return list of composer experiments from the db that fulfill the select parameters.
     */
    public List<ComposerExperiment> getComposerExperimentsByNameAndJson(String pExperimentName, String json) {
        Session session = getCurrentSession();
        List<ComposerExperiment> experiments = new ArrayList<>();
        if (database == null) database = dbManager.open();

        // Select All Query
        String selectQuery = "SELECT * FROM composer_experiments WHERE user_id = ? AND " +
                "composed_experiment_name = ? AND composed_experiment = ?";
        // Matching is by exact text equality of both name and JSON. The same experiment serialized
        // with different key order or spacing is treated as different, and the loaders would then
        // insert it again.
        Cursor c = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId()), pExperimentName, json});

        // Check if the query into database succeeded.
        if (c != null) {

            // Retreive composer experiments.
            while (c.moveToNext())
                experiments.add(new ComposerExperiment(c.getString(c.getColumnIndex("composed_experiment_name")),
                        c.getLong(c.getColumnIndex("id")),
                        c.getLong(c.getColumnIndex("user_id")),
                        c.getString(c.getColumnIndex("created_at")),
                        c.getString(c.getColumnIndex("last_modified")),
                        c.getString(c.getColumnIndex("composed_experiment")),
                        c.getString(c.getColumnIndex("composed_experiment_icon")),
                        c.getString(c.getColumnIndex("composed_experiment_description")),
                        c.getString(c.getColumnIndex("composed_experiment_duration")),
                        c.getLong(c.getColumnIndex("experiment_id")),
                        c.getString(c.getColumnIndex("current_analysis_types")),
                        c.getInt(c.getColumnIndex("is_a_predefined_experiment")),
                        c.getString(c.getColumnIndex("experimentMethodId"))));

            FileLogger.debug(tag, "Size of the experiments list: " + experiments.size());

        } else {
            FileLogger.error(tag, "getSignedInUserComposerExperimentsByNameAndComposerExperimentJSONGraph query failed!");
            experiments = null;
        }

        c.close();
        // Closing database connection
        dbManager.close(database);

        return experiments;
    }

    /**
     * Retrieves the list of composer experiments from the database of the signed in user.
     *
     * @param experimentId   experiment type id, used to categorize the experiment.
     * @param composerExperimentPage offset for the experiments
     * @return list of composer experiments from the db of the signed in user.
     */
    public List<ComposerExperiment> getComposerExperimentsPage(int experimentId, int composerExperimentPage) {

        Session session = getCurrentSession();
        List<ComposerExperiment> experiments = new ArrayList<>();
        if (database == null) database = dbManager.open();

        // Select All Query
        String selectQuery = "SELECT * FROM composer_experiments WHERE user_id = ? AND experiment_id = ? " +
                " ORDER BY id DESC LIMIT 12 OFFSET " + composerExperimentPage;
        FileLogger.debug(tag, selectQuery);
        Cursor c = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId()), String.valueOf(experimentId)});

        // Check if the query into database succeeded.
        if (c != null) {

            // Retreive composer experiments.
            while (c.moveToNext())
                experiments.add(new ComposerExperiment(c.getString(c.getColumnIndex("composed_experiment_name")),
                        c.getLong(c.getColumnIndex("id")),
                        c.getLong(c.getColumnIndex("user_id")),
                        c.getString(c.getColumnIndex("created_at")),
                        c.getString(c.getColumnIndex("last_modified")),
                        c.getString(c.getColumnIndex("composed_experiment")),
                        c.getString(c.getColumnIndex("composed_experiment_icon")),
                        c.getString(c.getColumnIndex("composed_experiment_description")),
                        c.getString(c.getColumnIndex("composed_experiment_duration")),
                        c.getLong(c.getColumnIndex("experiment_id")),
                        c.getString(c.getColumnIndex("current_analysis_types")),
                        c.getInt(c.getColumnIndex("is_a_predefined_experiment")),
                        c.getString(c.getColumnIndex("experimentMethodId"))));

            FileLogger.debug(tag, "Size of the experiments list: " + experiments.size());

        } else {
            FileLogger.error(tag, "getSignedInUserComposerExperimentsFromDb query failed!");
            experiments = null;
        }

        c.close();
        // Closing database connection
        dbManager.close(database);

        return experiments;
    }

    /**
     * Retrieves the list of predefined experiments from the database of the signed in user.
     *
     * @return list of composer experiments from the db of the signed in user.
     */
    public List<ComposerExperiment> getPredefinedExperiments() {
        Session session = getCurrentSession();
        List<ComposerExperiment> experiments = new ArrayList<>();
        if (database == null) database = dbManager.open();

        // Select All Query
        String selectQuery = "SELECT * FROM composer_experiments WHERE user_id = ? AND is_a_predefined_experiment = ?";
        Cursor c = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId()), String.valueOf(1)});

        // Check if the query into database succeeded.
        if (c != null) {

            // Retreive composer experiments.
            while (c.moveToNext())
                experiments.add(new ComposerExperiment(c.getString(c.getColumnIndex("composed_experiment_name")),
                        c.getLong(c.getColumnIndex("id")),
                        c.getLong(c.getColumnIndex("user_id")),
                        c.getString(c.getColumnIndex("created_at")),
                        c.getString(c.getColumnIndex("last_modified")),
                        c.getString(c.getColumnIndex("composed_experiment")),
                        c.getString(c.getColumnIndex("composed_experiment_icon")),
                        c.getString(c.getColumnIndex("composed_experiment_description")),
                        c.getString(c.getColumnIndex("composed_experiment_duration")),
                        c.getLong(c.getColumnIndex("experiment_id")),
                        c.getString(c.getColumnIndex("current_analysis_types")),
                        c.getInt(c.getColumnIndex("is_a_predefined_experiment")),
                        c.getString(c.getColumnIndex("experimentMethodId"))));

        } else {
            FileLogger.error(tag, "getSignedInUserPredefinedExperimentsFromDb query failed");
            experiments = null;
        }

        c.close();
        // Closing database connection.
        dbManager.close(database);

        return experiments;
    }

    /**
     * Collects the distinct non-empty sample names from every step of every result of the user,
     * finished or not, in first-seen order. Results that cannot be read are skipped, but a
     * readable result whose step list is null throws at the loop.
     */
    public ArrayList<String> getSampleNames() {
        ArrayList<String> sampleNamesSet = new ArrayList<>();
        Session session = getCurrentSession();

        // Select All Query
        String selectQuery = "SELECT * FROM experiments_results WHERE user_id = ?";
        if (database == null) database = dbManager.open();
        // Execute the query
        Cursor c = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId())});

        // Check if the query into database succeeded.
        if (!c.moveToFirst()) { // check if query returned no rows
            FileLogger.error(tag, "Empty cursor returned");
        } else { // loop on cursor results adding results to sampleNamesSet
            while (!c.isAfterLast()) {

                AnalysisHistoryRecordDescriptor analysisRecordBuilt = readAnalysisRecord(c);
                // A name already in the list is not added again, so a sample used across many
                // results appears once.
                if (analysisRecordBuilt != null) for (StepResult sr : analysisRecordBuilt.getStepResults()) {

                    String sampleName = sr.getSampleName();
                    // add sample names to sampleNamesSet
                    if (sampleName != null && !"".equals(sampleName) &&
                            !sampleNamesSet.contains(sampleName))
                        sampleNamesSet.add(sampleName);
                }
                c.moveToNext();
            }
        }

        c.close();
        //Closing database connection
        dbManager.close(database);

        return sampleNamesSet;
    }

    /**
     * Does no existence check of its own. The log line assumes the caller has already found the
     * column missing, for example through columnExists. Table, column and type are placed into the
     * SQL text exactly as given, and SQLite rejects adding a column that already exists.
     */
    public void addColumnIfMissing(String tableName, String columnName, String type) {
        if (database == null) database = dbManager.open();
        FileLogger.debug(tag, "Column " + columnName + " does not exist in table " + tableName + ". Adding it...");

        database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + type);

        dbManager.close(database);
    }

    /**
     * In demo mode the fixed demo user is returned whatever pUserId is. Otherwise returns null
     * when no users row has this id.
     */
    public User getUserById(long pUserId) {
        User user = null;
        if (!AppConstants.demoMode) {

            if (database == null) database = dbManager.open();

            String countQuery = "SELECT * FROM users WHERE id = ?";
            Cursor c = database.rawQuery(countQuery, new String[]{String.valueOf(pUserId)});
            // The first moveToFirst only decides whether to log. The second one repositions the
            // cursor and decides whether a User is built.
            if (!c.moveToFirst()) { // check if query returned no rows
                FileLogger.error(tag, "Empty cursor returned");
            }

            // Check if the query into database succeeded.
            if (c.moveToFirst()) {
                // Every column is read by name. The password column is carried into the User
                // object as stored.
                user = new User(c.getInt(c.getColumnIndex("id")),
                        c.getString(c.getColumnIndex("first_name")),
                        c.getString(c.getColumnIndex("last_name")),
                        c.getString(c.getColumnIndex("username")),
                        c.getString(c.getColumnIndex("institution")),
                        c.getString(c.getColumnIndex("email")),
                        c.getString(c.getColumnIndex("password")),
                        c.getString(c.getColumnIndex("created_at")),
                        c.getString(c.getColumnIndex("user_id_for_messages")),
                        c.getString(c.getColumnIndex("profile_image_path")),
                        c.getString(c.getColumnIndex("cloud_user_id")),
                        c.getString(c.getColumnIndex("role")),
                        c.getString(c.getColumnIndex("accepted_conditions")),
                        c.getString(c.getColumnIndex("country")),
                        c.getString(c.getColumnIndex("uuid")),
                        c.getString(c.getColumnIndex("deleted_results_while_offline")));

                c.close();
                FileLogger.debug(tag, "getUserFromDb query was successful.");
            } else {
                c.close();
                FileLogger.error(tag, "getUserFromDb query failed!");
            }
            // close db
            dbManager.close(database);
        } else {
            // create a fake user
            user = new User(-1,
                    "Demo",
                    "Team",
                    "demo_team",
                    "Demo Labs",
                    "demo@mail.example",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "US",
                    "",
                    "");
        }

        return user;
    }

    /**
     * Runs one statement with no bound arguments and no result. SQLiteDatabase.execSQL is meant
     * for statements that return no data, so reads must use the query methods.
     */
    public void execSql(String sql) {
        if (database == null) database = dbManager.open();

        database.execSQL(sql);
        dbManager.close(database);
    }

    /**
     * Unlike getUserById this has no demo branch, so demo mode still queries the real users table.
     * Returns null when no user has this username, and the first returned row when several do.
     */
    public User getUserByUsername(String pUsername) {
        User user;
        if (database == null) database = dbManager.open();

        String countQuery = "SELECT * FROM users WHERE username = ?";

        Cursor c = database.rawQuery(countQuery, new String[]{pUsername});
        // This first call only positions the cursor. The test below calls moveToFirst again and
        // decides the outcome on its own.
        c.moveToFirst();

        // Check if the query into database succeeded.
        if (c.moveToFirst()) {
            user = new User(c.getInt(c.getColumnIndex("id")),
                    c.getString(c.getColumnIndex("first_name")),
                    c.getString(c.getColumnIndex("last_name")),
                    c.getString(c.getColumnIndex("username")),
                    c.getString(c.getColumnIndex("institution")),
                    c.getString(c.getColumnIndex("email")),
                    c.getString(c.getColumnIndex("password")),
                    c.getString(c.getColumnIndex("created_at")),
                    c.getString(c.getColumnIndex("user_id_for_messages")),
                    c.getString(c.getColumnIndex("profile_image_path")),
                    c.getString(c.getColumnIndex("cloud_user_id")),
                    c.getString(c.getColumnIndex("role")),
                    c.getString(c.getColumnIndex("accepted_conditions")),
                    c.getString(c.getColumnIndex("country")),
                    c.getString(c.getColumnIndex("uuid")),
                    c.getString(c.getColumnIndex("deleted_results_while_offline")));

            c.close();
        } else {
            c.close();
            user = null;
        }

        // close db
        dbManager.close(database);

        return user;
    }

    /**
     * Returns the calibration for one analysis type, or null when none is stored. Only the first
     * matching row is read, so a second row for the same type is never seen.
     */
    public CalibrationFunction getCalibrationFunction(String analysisType) {
        CalibrationFunction cf;
        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT * FROM table_calibration WHERE analysis_type = ?";

        // Appending an empty string only turns the argument into text. A null analysisType becomes
        // the string "null" and matches nothing.
        Cursor c = database.rawQuery(selectQuery, new String[]{analysisType + ""});
        c.moveToFirst();

        // Check if the query into database succeeded.
        if (c.moveToFirst()) {

            String tempAT = c.getString(c.getColumnIndex("analysis_type"));
            int tempV = c.getInt(c.getColumnIndex("version"));
            String tempFP = c.getString(c.getColumnIndex("function_parameters"));
            int tempFG = c.getInt(c.getColumnIndex("function_grade"));

            cf = new CalibrationFunction(tempAT, tempV, tempFP, tempFG);

            c.close();
            // close db
            dbManager.close(database);

            return cf;
        } else {

            c.close();
            // close db
            dbManager.close(database);
            return null;
        }
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. It adds a row even if one
     * for the same analysis type exists; updateCalibrationFunction is the method that changes an
     * existing type.
     */
    public long insertCalibrationFunction(CalibrationFunction cf) {
        FileLogger.debug(tag, "Inserting calibration function in db...");
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("analysis_type", cf.getAnalysisType());
        values.put("function_grade", cf.getFunctionGrade());
        values.put("function_parameters", cf.getFunctionParameters());
        values.put("version", cf.getVersion());
        long calibrationId = database.insert(
                "table_calibration",
                null,
                values);
        dbManager.close(database);

        if (calibrationId == -1) {

            FileLogger.error(tag, "Error occurred while inserting the calibration record in the database");
        } else {

            FileLogger.debug(tag, "Calibration record inserted correctly in the database.");
        }
        return calibrationId;
    }

    /**
     * A reference is identified by user, source session id and sample name together. The same
     * sample name coming from another session counts as a different reference.
     */
    public boolean deltaERefExists(SampleRecord sampleRecord) {

        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT id FROM table_delta_e_references WHERE user_id = ?" +
                " AND session_id_in_db = ? AND sample_name = ?";

        Cursor c = database.rawQuery(selectQuery,
                new String[]{String.valueOf(session.getmUserId()),
                        String.valueOf(sampleRecord.getSessionIdInDb()),
                        sampleRecord.getSampleName()
                });

        // Check if the query into database succeeded.
        if (!c.moveToFirst()) { // check if query returned no rows
            FileLogger.error(tag, "Empty cursor returned");
        }
        // Moving to the first row succeeds only when at least one id came back, so its return
        // value is the answer.
        boolean exists = c.moveToFirst();
        c.close();
        // Closing database connection
        dbManager.close(database);
        return exists;
    }

    /**
     * created_at and last_modified both get the current timestamp, ignoring any timestamps set on
     * the model. The model's own id is not written, so SQLite assigns a new key.
     */
    public long insertComposerExperiment(ComposerExperiment pComposerExperiment) {

        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("user_id", pComposerExperiment.getmUserId());
        values.put("created_at", AppConstants.timestamp());
        values.put("last_modified", AppConstants.timestamp());
        values.put("composed_experiment", pComposerExperiment.getmComposerExperiment());
        values.put("composed_experiment_name", pComposerExperiment.getExperimentName());
        values.put("experiment_id", pComposerExperiment.getmExperimentTypeId());
        values.put("composed_experiment_icon", pComposerExperiment.getMethodIcon());
        values.put("composed_experiment_description", pComposerExperiment.getMethodDescription());
        values.put("composed_experiment_duration", pComposerExperiment.getMethodDuration());
        values.put("current_analysis_types", pComposerExperiment.getCurrentAnalysisTypes());
        values.put("is_a_predefined_experiment", pComposerExperiment.isAPredefinedExperiment());
        values.put("experimentMethodId", pComposerExperiment.getExperimentMethodId());

        long composedExperimentId;
        // SQLiteDatabase.insert reports most failures as -1 by itself. The catch also turns any
        // thrown exception into -1, so callers test a single failure value.
        try {

            composedExperimentId = database.insert("composer_experiments", null, values);

        } catch (Exception e) {
            e.printStackTrace();
            composedExperimentId = -1;
        }
        dbManager.close(database);

        if (composedExperimentId == -1) {

            FileLogger.error(tag, "An error occurred while saving the experiment");
        } else {

            FileLogger.debug(tag, "Experiment correctly saved.");
        }

        return composedExperimentId;
    }

    /**
     * Uses the same lookup as deltaERefExists but returns the reference id, or -1 when there is
     * none. The id is read with getInt.
     */
    public int getDeltaERefId(SampleRecord sampleRecord) {

        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT id FROM table_delta_e_references WHERE user_id = ?" +
                " AND session_id_in_db = ? AND sample_name = ?";

        Cursor c = database.rawQuery(selectQuery,
                new String[]{String.valueOf(session.getmUserId()),
                        String.valueOf(sampleRecord.getSessionIdInDb()),
                        sampleRecord.getSampleName()
                });

        // Check if the query into database succeeded.
        if (!c.moveToFirst()) { // check if query returned no rows
            FileLogger.error(tag, "Empty cursor returned");
        }
        int deltaERefId = c.moveToFirst() ? c.getInt(c.getColumnIndex("id")) : -1;
        c.close();
        // Closing database connection
        dbManager.close(database);
        return deltaERefId;
    }

    /**
     * The owner is taken from the current session, not from the record, so the stored user_id is
     * the signed-in user even if sampleRecord carries another one. Returns the new id, or -1 on
     * failure.
     */
    public long insertDeltaERef(SampleRecord sampleRecord) {
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("user_id", session.getmUserId());
        values.put("session_id_in_db", sampleRecord.getSessionIdInDb());
        values.put("session_name", sampleRecord.getSessionName());
        values.put("session_date", sampleRecord.getSessionDate());
        values.put("sample_name", sampleRecord.getSampleName());
        values.put("a430", sampleRecord.getA430());
        values.put("a700", sampleRecord.getA700());
        values.put("ebc", sampleRecord.getEbc());
        values.put("asbc", sampleRecord.getAsbc());
        values.put("chroma", sampleRecord.getChroma());
        values.put("hue", sampleRecord.getHue());
        values.put("l", sampleRecord.getL());
        values.put("a", sampleRecord.getA());
        values.put("b", sampleRecord.getB());
        values.put("description", sampleRecord.getDescription());
        // The column is user_provided_sample_id, which readDeltaERef reads as column 16, the last
        // constructor argument.
        values.put("user_provided_sample_id",
                sampleRecord.getUserProvidedSampleId());

        long deltaERefId = database.insert(
                "table_delta_e_references",
                null,
                values);
        dbManager.close(database);

        if (deltaERefId == -1) {

            FileLogger.error(tag, "DeltaE ref not inserted!");
        } else {

            FileLogger.debug(tag, "DeltaE ref inserted correctly in the db.");
        }
        return deltaERefId;

    }

    /**
     * Retrieves the first execution result having a certain id on
     * the backup backend
     *
     * @param onBackupId id to search
     * @return the id of the record, or -1
     */
    public long getResultIdByBackupId(String onBackupId) {
        long resultId = -1;

        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();
        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT id FROM experiments_results WHERE user_id = ?" +
                " AND id_in_database_backup_microservice = ?";

        Cursor c = database.rawQuery(selectQuery,
                new String[]{String.valueOf(session.getmUserId()),
                        onBackupId});
        if (!c.moveToFirst()) { // check if query returned no rows
            FileLogger.error(tag, "Empty cursor returned");
        }


        // Only the first match is returned. The backup id is not declared unique in any schema
        // built here, so several rows could carry it.
        if (c.moveToFirst()) resultId = c.getLong(c.getColumnIndex("id"));
        c.close();
        // Closing database connection
        dbManager.close(database);
        return resultId;
    }

    /**
     * Insert a session into the db.
     */
    public long insertSession(Session session) {
        // getCurrentSession reads whichever session row comes first, with no ordering. The row
        // inserted here is certain to be the one it sees only when the table was empty beforehand,
        // for example right after deleteSession.
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("user_id", session.getmUserId());
        values.put("created_at", session.getmCreatedAt());
        values.put("col_token", session.getToken());
        values.put("col_token_expires", session.getTokenExpiresIn());
        values.put("col_token_type", session.getTokenType());
        values.put("col_token_scope", session.getTokenScope());
        values.put("col_token_refresh", session.getRefreshToken());

        long id = database.insert(
                "session",
                null,
                values);
        dbManager.close(database);
        if (id == -1) {

            FileLogger.error(tag, "An error occurred while creating the session");
        }

        return id;
    }

    public boolean columnExists(String tableName, String columnName) {
        if (database == null) database = dbManager.open();
        // Selecting at most one row is enough: the cursor's column names come from the statement
        // itself, so the check also works on an empty table. A table that does not exist makes
        // rawQuery throw.
        String columnStatusQuery = "SELECT * FROM " + tableName + " LIMIT 1";
        Cursor cursor = database.rawQuery(columnStatusQuery, null);

        // getColumnIndex returns -1 for an unknown name, which is the signal that the column is
        // missing.
        if (cursor.getColumnIndex(columnName) == -1) {
            cursor.close();
            dbManager.close(database);
            return false;
        } else {
            cursor.close();
            dbManager.close(database);
            return true;
        }
    }

    /**
     * Stores every field that getUserById reads back, under the same column names. Returns the new
     * user id, or -1 on failure.
     */
    public long insertUser(User user) {
        FileLogger.debug(tag, "Inserting user in db...");
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("first_name", user.getmFirstName());
        values.put("last_name", user.getmLastName());
        values.put("username", user.getmUsername());
        values.put("institution", user.getmInstitution());
        values.put("email", user.getmEmail());
        values.put("password", user.getmPassword());
        values.put("created_at", user.getmCreatedAt());
        values.put("user_id_for_messages", user.getUserIdForMessages());
        values.put("profile_image_path", user.getProfilePicturePath());
        values.put("cloud_user_id", user.getmCloudUserId());
        values.put("role", user.getmRole());
        values.put("accepted_conditions", user.getAcceptedConditions());
        values.put("country", user.getCountry());
        values.put("uuid", user.getUuid());
        values.put("deleted_results_while_offline", user.getDeletedResultsWhileOffline());

        long userId = database.insert(
                "users",
                null,
                values);
        dbManager.close(database);

        if (userId == -1) {

            FileLogger.error(tag, "Error occurred while registering the user");
        } else {

            FileLogger.debug(tag, "User registered correctly");
        }

        return userId;
    }

    /**
     * Adds up the results of two count queries for the user's finished results. The first counts
     * the same rows getFirstPendingBackupResult serves one at a time: an empty backup id or update
     * flag 1.
     */
    public int countBackedUpResults() {

        int backedUpResults = -1;
        Session session = getCurrentSession();

        if (database == null) database = dbManager.open();

        String countQuery = "SELECT COUNT(id) FROM experiments_results WHERE user_id = ?" +
                " AND analysis_is_over = ? AND (id_in_database_backup_microservice = ?" +
                " OR update_result_in_database_backup_microservice = ? )";
        Cursor c = database.rawQuery(countQuery, new String[]{String.valueOf(session.getmUserId()), "1", "", "1"});
        if (!c.moveToFirst()) {

            // A COUNT query always returns exactly one row, so in practice this branch is not
            // reached and the starting value is replaced by the count.
            backedUpResults = -1;

        } else {

            backedUpResults = c.getInt(0);
        }
        c.close();

        if (database == null) database = dbManager.open();

        String countQuery2 =
                "SELECT COUNT(id) FROM experiments_results WHERE user_id = ?" +
                        " AND analysis_is_over = ? AND id_in_database_backup_microservice <> ?" +
                        " AND update_result_in_database_backup_microservice = ?";
        Cursor c2 = database.rawQuery(countQuery2, new String[]{String.valueOf(session.getmUserId()), "1", "1"});
        if (c2.moveToFirst()) {

            backedUpResults += c2.getInt(0);
        }
        c2.close();

        dbManager.close(database);

        return backedUpResults;
    }

    /**
     * Returns true only when the session table has no rows. Demo mode skips the database and
     * reports false, so the demo never looks like an empty session table.
     */
    public boolean isSessionTableEmpty() {
        boolean isEmpty = false;

        if (!AppConstants.demoMode) {
            if (database == null) database = dbManager.open();

            String selectQuery = "SELECT * FROM session";
            Cursor c = database.rawQuery(selectQuery, null);
            // getCount executes the query and counts every row, which forces the whole table to be
            // read.
            long count = c.getCount();
            c.close();
            dbManager.close(database);
            isEmpty = (count == 0);
        }

        return isEmpty;
    }

    /**
     * Sums, over the user's finished color results, the steps whose block type is not
     * ExecutorFragment, INITIALIZATION_BLOCK or READ_WHITE_BLOCK. The constants are the receivers
     * of equals, so a null block type counts as relevant. Example: block types
     * INITIALIZATION_BLOCK, READ_WHITE_BLOCK, X and Y add 2.
     */
    public int countStepResults() {
        Session session = getCurrentSession();
        int stepResultsCount = 0;

        if (database == null) database = dbManager.open();

        String countQuery = "SELECT step_results FROM experiments_results WHERE user_id = ?" +
                " AND experimentMethodId = 'color'  AND analysis_is_over = ?";
        Cursor cursor = database.rawQuery(countQuery, new String[]{"" + session.getmUserId(), "1"});
        if (!cursor.moveToFirst()) {

            FileLogger.error(tag, "Empty cursor returned");
        } else {

            while (!cursor.isAfterLast()) {
                Gson gson = new Gson();
                String stepResultsJson = cursor.getString(0);
                Type listType = new TypeToken<ArrayList<StepResult>>() {
                }.getType();
                ArrayList<StepResult> stepResultsList = gson.fromJson(stepResultsJson, listType);

                int numberOfRelevantStepResults = 0;

                for (StepResult sr : stepResultsList) {
                    if (!"ExecutorFragment".equals(sr.getBlockType())
                            && !"INITIALIZATION_BLOCK".equals(sr.getBlockType())
                            && !"READ_WHITE_BLOCK".equals(sr.getBlockType())) {
                        numberOfRelevantStepResults++;
                    }
                }

                stepResultsCount += numberOfRelevantStepResults;

                cursor.moveToNext();
            }
        }
        cursor.close();

        dbManager.close(database);

        return stepResultsCount;
    }

    /**
     * Reads PredefinedExperiments.json from the assets and, for each entry of its experiments
     * array, inserts a predefined composer experiment for the current user unless one with the
     * same name and JSON already exists. Returns only the experiments inserted now, or null when
     * none were, so a repeat call normally returns null. A missing key throws JSONException
     * partway through, and the rows inserted before it stay in the table.
     */
    public ArrayList<ComposerExperiment> loadPredefinedExperiments() throws JSONException {

        ComposerExperiment toBeInserted;
        ArrayList<ComposerExperiment> explist = new ArrayList<>();
        String jsonExperimentTest = AppConstants.readAssetFile(context, "PredefinedExperiments.json");
        long userId = getCurrentSession().getmUserId();
        // The asset text must be a JSON object with an experiments array. Each element needs
        // category, methodName, methodIcon, methodDescription, methodDuration, json,
        // currentAnalysisTypes and id.
        JSONObject json = new JSONObject(jsonExperimentTest);
        JSONArray filesArr = json.getJSONArray("experiments");

        int numberOfExperimentsInserted = 0;
        for (int i = 0; i < filesArr.length(); i++) {

            JSONObject explistJSON = filesArr.getJSONObject(i);
            int category = explistJSON.getInt("category");
            String methodName = explistJSON.getString("methodName");
            String methodIcon = explistJSON.getString("methodIcon");
            String methodDescription = explistJSON.getString("methodDescription");
            String methodDuration = explistJSON.getString("methodDuration");
            String json2 = explistJSON.getString("json");
            String currentAnalysisTypes = explistJSON.getString("currentAnalysisTypes");
            String experimentMethodId = explistJSON.getString("id");

            // The duplicate test is scoped to the current user and compares exact name and JSON
            // text, so an edited stored copy no longer counts as a duplicate.
            List<ComposerExperiment> candidateTestedExperiments = getComposerExperimentsByNameAndJson(methodName, json2);

            if (candidateTestedExperiments.size() == 0) {

                toBeInserted = new ComposerExperiment(methodName,
                        -1,
                        userId,
                        AppConstants.timestamp(),
                        AppConstants.timestamp(),
                        json2,
                        methodIcon,
                        methodDescription,
                        methodDuration,
                        category,
                        currentAnalysisTypes,
                        1, // isPredefined = 1
                        experimentMethodId);


                // save composer experiment.
                long idExperiment;
                try {
                    idExperiment = insertComposerExperiment(toBeInserted);

                    if (idExperiment != -1) {
                        FileLogger.debug(tag, "loadPredefinedExperiments: composerExperiment inserted.");
                        // The model was built with id -1. The key returned by
                        // insertComposerExperiment is copied back so the returned objects can be
                        // updated or deleted by id.
                        toBeInserted.setmId(idExperiment);
                        explist.add(toBeInserted);
                        numberOfExperimentsInserted++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                FileLogger.debug(tag, "The retrieved experiment is not of the requested type or already exists");
            }
        }
        FileLogger.debug(tag, "loadPredefinedExperiments: numberOfExperimentsInserted = " + numberOfExperimentsInserted);

        // Callers get null, not an empty list, when every entry was already present or failed to
        // insert.
        return (numberOfExperimentsInserted > 0) ? explist : null;
    }

    /**
     * Returns an array of two counts: relevant steps, then finished sessions, over the user's
     * finished results of every method. Step relevance follows countStepResults. When a row's
     * selected analysis types include numerical, that row's relevant steps are halved. Example:
     * "numerical:true|color:false" with 5 relevant steps adds 5 / 2 = 2 steps and 1 session.
     */
    public int[] getResultCounts() {
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT step_results, current_analysis_types FROM experiments_results" +
                " WHERE user_id = ? AND analysis_is_over = ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{"" + session.getmUserId(), "1"});
        int stepResultsCount = 0; // will accumulate numeric results (if any)
        int sessionsCount = 0; // will accumulate analysis sessions already performed
        int[] returnCounts = new int[2];

        if (!cursor.moveToFirst()) {

            FileLogger.error(tag, "Empty cursor returned");
        } else {

            while (!cursor.isAfterLast()) {
                Gson gson = new Gson();
                String stepResultsJson = cursor.getString(0);
                String currentAnalysisTypes = cursor.getString(1);
                Type listType = new TypeToken<ArrayList<StepResult>>() {
                }.getType();
                ArrayList<StepResult> stepResultsList = gson.fromJson(stepResultsJson, listType);

                int numberOfRelevantStepResults = 0;

                for (StepResult sr : stepResultsList) {
                    if (!"ExecutorFragment".equals(sr.getBlockType())
                            && !"INITIALIZATION_BLOCK".equals(sr.getBlockType())
                            && !"READ_WHITE_BLOCK".equals(sr.getBlockType())) {
                        numberOfRelevantStepResults++;
                    }
                }

                // get selected analysisTypes
                ArrayList<String> selectedAnalysisTypes = new ArrayList<>();
                // An empty string means nothing is selected. A NULL column reaches split and
                // throws a NullPointerException.
                if (!"".equals(currentAnalysisTypes)) {

                    // The value is a list of name:boolean pairs separated by '|'. split is run
                    // again on every use, which gives the same pieces each time.
                    for (int i = 0; i < currentAnalysisTypes.split("\\|").length; i++) {

                        // Boolean.parseBoolean accepts only "true", ignoring case, so any other
                        // text counts as not selected. A pair without ':' throws
                        // ArrayIndexOutOfBoundsException at index 1.
                        if (Boolean.parseBoolean((currentAnalysisTypes.split("\\|")[i]).split(":")[1])) {

                            selectedAnalysisTypes.add((currentAnalysisTypes.split("\\|")[i]).split(":")[0]);
                        }
                    }
                }

                // numerical analyses count half of the relevant step results
                if (selectedAnalysisTypes.indexOf("numerical") != -1) {
                    // Halving here is per row, with integer division, unlike
                    // countMatchingQrResults, which halves the grand total.
                    numberOfRelevantStepResults = numberOfRelevantStepResults / 2;
                }

                stepResultsCount += numberOfRelevantStepResults;
                sessionsCount += 1;

                cursor.moveToNext();
            }
        }
        cursor.close();

        dbManager.close(database);

        returnCounts[0] = stepResultsCount;
        returnCounts[1] = sessionsCount;

        return returnCounts;
    }

    /**
     * Works like loadPredefinedExperiments, with two differences: only entries whose category
     * equals the argument are inserted, and the entry whose id equals
     * AppConstants.excludedPredefinedId is skipped unless AppConstants.includeAllPredefined is set.
     * The duplicate lookup runs for every entry that is not excluded, before the category test.
     */
    public ArrayList<ComposerExperiment> loadPredefinedExperimentsByCategory(long category) throws JSONException {

        ComposerExperiment toBeInserted;
        ArrayList<ComposerExperiment> explist = new ArrayList<>();
        String jsonExperimentTest = AppConstants.readAssetFile(context, "PredefinedExperiments.json");
        long userId = getCurrentSession().getmUserId();
        JSONObject json = new JSONObject(jsonExperimentTest);
        JSONArray filesArr = json.getJSONArray("experiments");

        int numberOfExperimentsInserted = 0;
        for (int i = 0; i < filesArr.length(); i++) {

            JSONObject explistJSON = filesArr.getJSONObject(i);
            int categoryFromJson = explistJSON.getInt("category");
            String methodName = explistJSON.getString("methodName");
            String methodIcon = explistJSON.getString("methodIcon");
            String methodDescription = explistJSON.getString("methodDescription");
            String methodDuration = explistJSON.getString("methodDuration");
            String json2 = explistJSON.getString("json");
            String currentAnalysisTypes = explistJSON.getString("currentAnalysisTypes");
            String experimentMethodId = explistJSON.getString("id");

            // The exclusion test comes before the database lookup, so an excluded entry costs no
            // query.
            if (AppConstants.includeAllPredefined || !AppConstants.excludedPredefinedId.equals(experimentMethodId)) {
                List<ComposerExperiment> candidateTestedExperiments = getComposerExperimentsByNameAndJson(methodName, json2);

                // The long argument is compared with the int from JSON through numeric widening.
                // Because this branch runs only when the two are equal, the category stored as
                // experiment_id equals the JSON value.
                if (category == categoryFromJson && candidateTestedExperiments.size() == 0) {

                    toBeInserted = new ComposerExperiment(methodName,
                            -1,
                            userId,
                            AppConstants.timestamp(),
                            AppConstants.timestamp(),
                            json2,
                            methodIcon,
                            methodDescription,
                            methodDuration,
                            category,
                            currentAnalysisTypes,
                            1, // isPredefined = 1
                            experimentMethodId);


                    // save composer experiment.
                    long idExperiment;
                    try {
                        idExperiment = insertComposerExperiment(toBeInserted);

                        if (idExperiment != -1) {
                            FileLogger.debug(tag, "loadPredefinedExperiments: composerExperiment inserted.");
                            toBeInserted.setmId(idExperiment);
                            explist.add(toBeInserted);
                            numberOfExperimentsInserted++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    FileLogger.debug(tag, "The retrieved experiment is not of the requested type or already exists");
                }
            }
        }
        FileLogger.debug(tag, "loadPredefinedExperiments: numberOfExperimentsInserted = " + numberOfExperimentsInserted);

        return (numberOfExperimentsInserted > 0) ? explist : null;
    }

    /**
     * Counts the whole queue, not only the 12 rows getReportsNotUploaded returns per call, and
     * counts reports of every user. The handle is not passed to dbManager.close afterwards.
     */
    public int countReportsNotUploaded() {

        if (database == null) database = dbManager.open();

        String countQuery = "SELECT COUNT(*) FROM reports_not_uploaded";
        long unreachedReports = DatabaseUtils.longForQuery(database, countQuery, new String[]{});
        return (int) unreachedReports;
    }

    /**
     * Sets the update flag on one result of the current user so that getFirstPendingBackupResult
     * offers it again. Returns the number of rows changed: 0 when the id does not exist or belongs
     * to another user.
     */
    public int markResultForBackupUpdate(long resultId) {
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("update_result_in_database_backup_microservice", 1);

        // The id is written as a quoted literal. The id column is declared INTEGER PRIMARY KEY, so
        // SQLite applies numeric affinity to '42' before comparing and the row still matches.
        String whereClause = "user_id = " + session.getmUserId() + " AND id = '" + resultId + "'";

        int updatedRows = database.update("experiments_results", values, whereClause, null);
        dbManager.close(database);

        if (updatedRows == -1) {

            FileLogger.error(tag, "TEST_DB_BACKUP_ON_MICROSERVICE : UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE" +
                    " not set to 1 for session having id "+resultId);
        } else {
            FileLogger.debug(tag, "TEST_DB_BACKUP_ON_MICROSERVICE : UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE" +
                    " reset for session having id "+resultId);
        }

        return updatedRows;
    }

    /**
     * Counts half of the relevant step results of the completed analyses
     * having a specific experimentMethodId
     */
    public int countStepResultsByMethod(String experimentMethodId) {
        Session session = getCurrentSession();
        int stepResultsCount = 0;

        if (database == null) database = dbManager.open();

        String countQuery = "SELECT step_results FROM experiments_results WHERE user_id = ?" +
                " AND experimentMethodId = ?  AND analysis_is_over = ?";
        Cursor cursor = database.rawQuery(countQuery, new String[]{"" + session.getmUserId(), experimentMethodId, "1"});
        if (!cursor.moveToFirst()) {

            FileLogger.error(tag, "Empty cursor returned");
        } else {

            while (!cursor.isAfterLast()) {
                Gson gson = new Gson();
                String stepResultsJson = cursor.getString(0);
                Type listType = new TypeToken<ArrayList<StepResult>>() {
                }.getType();
                ArrayList<StepResult> stepResultsList = gson.fromJson(stepResultsJson, listType);

                int numberOfRelevantStepResults = 0;

                for (StepResult sr : stepResultsList) {
                    if (!"ExecutorFragment".equals(sr.getBlockType())
                            && !"INITIALIZATION_BLOCK".equals(sr.getBlockType())
                            && !"READ_WHITE_BLOCK".equals(sr.getBlockType())) {
                        numberOfRelevantStepResults++;
                    }
                }

                // Each row is halved on its own with integer division: rows with 3 and 3 relevant
                // steps add 1 + 1 = 2, and a row with 1 relevant step adds 0.
                numberOfRelevantStepResults = numberOfRelevantStepResults / 2;

                stepResultsCount += numberOfRelevantStepResults;

                cursor.moveToNext();
            }
        }
        cursor.close();

        dbManager.close(database);

        return stepResultsCount;
    }

    /**
     * Rebuilds experiments_results inside one transaction: copy it to a temporary table, drop it,
     * create it again from the schema written here, copy the data back, and drop the temporary
     * table. Only the columns named in the SELECT lists are carried across. A new column must
     * therefore be added to both CREATE statements and both SELECT lists, or it is lost by the
     * rebuild.
     */
    public void migrateExperimentResultsTable() {

        if (database == null) database = dbManager.open();

        // If any statement throws, setTransactionSuccessful is never reached, and endTransaction
        // rolls back everything, including the DROP, leaving the table as it was.
        database.beginTransaction();
        try {
            // A TEMPORARY table exists only on this connection and is removed when the connection
            // closes, so the whole copy must finish on this one handle.
            database.execSQL("CREATE TEMPORARY TABLE experiments_results_BACKUP (id INTEGER PRIMARY KEY AUTOINCREMENT, created_at DATETIME NOT NULL, user_id INTEGER NOT NULL, analysis_type VARCHAR(500) NOT NULL, step_results TEXT NOT NULL, experiment_id INTEGER, experiment_name VARCHAR(500) NOT NULL, composed_experiment TEXT NOT NULL, current_analysis_types TEXT NOT NULL, lambda REAL NOT NULL, experimentMethodId TEXT NOT NULL, diagnostics_id INTEGER NOT NULL, location_description TEXT NOT NULL, location_latitude REAL NOT NULL, location_longitude REAL NOT NULL, kit_type VARCHAR(500) NOT NULL, batch VARCHAR(500) NOT NULL, ref TEXT NOT NULL, box VARCHAR(500) NOT NULL, best_before VARCHAR(500) NOT NULL, calibration_function_grade INTEGER, calibration_function_parameters VARCHAR(500), measure_unit VARCHAR(500), lower_threshold REAL NOT NULL, upper_threshold REAL NOT NULL, analysis_is_over INTEGER NOT NULL, analysis_files_folder TEXT NOT NULL, analysis_steps_state_for_backup TEXT NOT NULL, analysis_name_provided_by_the_user TEXT NOT NULL, numerical_analysis_json TEXT NOT NULL, qr_code_content TEXT NOT NULL, cloud_results_id TEXT NOT NULL, final_results TEXT NOT NULL, kinetics_analysis_time_interval INTEGER NOT NULL, kinetics_analysis_total_duration INTEGER NOT NULL, execution_mode VARCHAR(500) NOT NULL, format VARCHAR(500) NOT NULL, container_name TEXT NOT NULL, container_kind TEXT NOT NULL, container_volume VARCHAR(500) NOT NULL, container_material TEXT NOT NULL, container_filling_date TEXT NOT NULL, content_state TEXT NOT NULL, content_color TEXT NOT NULL, content_kind TEXT NOT NULL, content_variety TEXT NOT NULL, content_quantity TEXT NOT NULL, content_year TEXT NOT NULL, vineyard TEXT NOT NULL, department TEXT NOT NULL, farm TEXT NOT NULL, warehouse TEXT NOT NULL, calibration_function_version INTEGER, FOREIGN KEY (user_id) REFERENCES users(id), FOREIGN KEY (experiment_id) REFERENCES composer_experiments(id));");
            // The sqlite_master checks below exist only to feed the debug log lines. Their results
            // never change what the method does next.
            String existsQuery =
                    "select DISTINCT tbl_name from sqlite_master where tbl_name = 'composer_experiments'";
            String existsQueryBACKUP =
                    "select DISTINCT tbl_name from sqlite_master where tbl_name = 'composer_experiments_BACKUP'";
            Cursor existsCursor = database.rawQuery(existsQuery, null);
            Cursor existsCursorBACKUP = database.rawQuery(existsQueryBACKUP, null);
            boolean tableExists = false;
            boolean tableBACKUPExists = false;
            if (existsCursor != null) {
                tableExists = existsCursor.getCount() > 0;
                existsCursor.close();
            }
            if (existsCursorBACKUP != null) {
                tableBACKUPExists = existsCursorBACKUP.getCount() > 0;
                existsCursorBACKUP.close();
            }

            FileLogger.debug(tag, "Created backup table. Table experiments_results"
                    + (tableExists ? " exists" : " does not exist")
                    + " ; Table experiments_results_BACKUP" + (tableBACKUPExists ? " exists" : " does not exist"));

            // The column list is explicit, so the copy does not depend on the old table's physical
            // column order, only on these names existing in it.
            database.execSQL("INSERT INTO experiments_results_BACKUP SELECT id, created_at, user_id, analysis_type, step_results, experiment_id, experiment_name, composed_experiment, current_analysis_types, lambda, experimentMethodId, diagnostics_id, location_description, location_latitude, location_longitude, kit_type, batch, ref, box, best_before, calibration_function_grade, calibration_function_parameters, measure_unit, lower_threshold, upper_threshold, analysis_is_over, analysis_files_folder, analysis_steps_state_for_backup, analysis_name_provided_by_the_user, numerical_analysis_json, qr_code_content, cloud_results_id, final_results, kinetics_analysis_time_interval, kinetics_analysis_total_duration, execution_mode, format, container_name, container_kind, container_volume, container_material, container_filling_date, content_state, content_color, content_kind, content_variety, content_quantity, content_year, vineyard, department, farm, warehouse, calibration_function_version FROM experiments_results;");
            // Dropping inside the transaction is what makes the rebuild reversible: a rollback
            // brings the dropped table back with its data.
            database.execSQL("DROP TABLE experiments_results;");

            existsCursor = database.rawQuery(existsQuery, null);
            existsCursorBACKUP = database.rawQuery(existsQueryBACKUP, null);
            tableExists = false;
            tableBACKUPExists = false;
            if (existsCursor != null) {
                tableExists = existsCursor.getCount() > 0;
                existsCursor.close();
            }
            if (existsCursorBACKUP != null) {
                tableBACKUPExists = existsCursorBACKUP.getCount() > 0;
                existsCursorBACKUP.close();
            }

            FileLogger.debug(tag, "Copied data to backup and dropped original table. Table experiments_results"
                    + (tableExists ? " exists" : " does not exist")
                    + " ; Table experiments_results_BACKUP" + (tableBACKUPExists ? " exists" : " does not exist"));

            database.execSQL("CREATE TABLE experiments_results (id INTEGER PRIMARY KEY AUTOINCREMENT, created_at DATETIME NOT NULL, user_id INTEGER NOT NULL, analysis_type VARCHAR(500) NOT NULL, step_results TEXT NOT NULL, experiment_id INTEGER, experiment_name VARCHAR(500) NOT NULL, composed_experiment TEXT NOT NULL, current_analysis_types TEXT NOT NULL, lambda REAL NOT NULL, experimentMethodId TEXT NOT NULL, diagnostics_id INTEGER NOT NULL, location_description TEXT NOT NULL, location_latitude REAL NOT NULL, location_longitude REAL NOT NULL, kit_type VARCHAR(500) NOT NULL, batch VARCHAR(500) NOT NULL, ref TEXT NOT NULL, box VARCHAR(500) NOT NULL, best_before VARCHAR(500) NOT NULL, calibration_function_grade INTEGER, calibration_function_parameters VARCHAR(500), measure_unit VARCHAR(500), lower_threshold REAL NOT NULL, upper_threshold REAL NOT NULL, analysis_is_over INTEGER NOT NULL, analysis_files_folder TEXT NOT NULL, analysis_steps_state_for_backup TEXT NOT NULL, analysis_name_provided_by_the_user TEXT NOT NULL, numerical_analysis_json TEXT NOT NULL, qr_code_content TEXT NOT NULL, cloud_results_id TEXT NOT NULL, final_results TEXT NOT NULL, kinetics_analysis_time_interval INTEGER NOT NULL, kinetics_analysis_total_duration INTEGER NOT NULL, execution_mode VARCHAR(500) NOT NULL, format VARCHAR(500) NOT NULL, container_name TEXT NOT NULL, container_kind TEXT NOT NULL, container_volume VARCHAR(500) NOT NULL, container_material TEXT NOT NULL, container_filling_date TEXT NOT NULL, content_state TEXT NOT NULL, content_color TEXT NOT NULL, content_kind TEXT NOT NULL, content_variety TEXT NOT NULL, content_quantity TEXT NOT NULL, content_year TEXT NOT NULL, vineyard TEXT NOT NULL, department TEXT NOT NULL, farm TEXT NOT NULL, warehouse TEXT NOT NULL, calibration_function_version INTEGER, FOREIGN KEY (user_id) REFERENCES users(id), FOREIGN KEY (experiment_id) REFERENCES composer_experiments(id));");

            existsCursor = database.rawQuery(existsQuery, null);
            existsCursorBACKUP = database.rawQuery(existsQueryBACKUP, null);
            tableExists = false;
            tableBACKUPExists = false;
            if (existsCursor != null) {
                tableExists = existsCursor.getCount() > 0;
                existsCursor.close();
            }
            if (existsCursorBACKUP != null) {
                tableBACKUPExists = existsCursorBACKUP.getCount() > 0;
                existsCursorBACKUP.close();
            }

            FileLogger.debug(tag, "Created again original table. Table experiments_results"
                    + (tableExists ? " exists" : " does not exist")
                    + " ; Table experiments_results_BACKUP" + (tableBACKUPExists ? " exists" : " does not exist"));

            // Ids are copied explicitly, so existing rows keep their keys, and references to them
            // from other code stay valid.
            database.execSQL("INSERT INTO experiments_results SELECT id, created_at, user_id, analysis_type, step_results, experiment_id, experiment_name, composed_experiment, current_analysis_types, lambda, experimentMethodId, diagnostics_id, location_description, location_latitude, location_longitude, kit_type, batch, ref, box, best_before, calibration_function_grade, calibration_function_parameters, measure_unit, lower_threshold, upper_threshold, analysis_is_over, analysis_files_folder, analysis_steps_state_for_backup, analysis_name_provided_by_the_user, numerical_analysis_json, qr_code_content, cloud_results_id, final_results, kinetics_analysis_time_interval, kinetics_analysis_total_duration, execution_mode, format, container_name, container_kind, container_volume, container_material, container_filling_date, content_state, content_color, content_kind, content_variety, content_quantity, content_year, vineyard, department, farm, warehouse, calibration_function_version FROM experiments_results_BACKUP;");
            database.execSQL("DROP TABLE experiments_results_BACKUP;");

            existsCursor = database.rawQuery(existsQuery, null);
            existsCursorBACKUP = database.rawQuery(existsQueryBACKUP, null);
            tableExists = false;
            tableBACKUPExists = false;
            if (existsCursor != null) {
                tableExists = existsCursor.getCount() > 0;
                existsCursor.close();
            }
            if (existsCursorBACKUP != null) {
                tableBACKUPExists = existsCursorBACKUP.getCount() > 0;
                existsCursorBACKUP.close();
            }

            FileLogger.debug(tag, "Copied data to original and dropped backup table. Table experiments_results"
                    + (tableExists ? " exists" : " does not exist")
                    + " ; Table experiments_results_BACKUP" + (tableBACKUPExists ? " exists" : " does not exist"));

            database.setTransactionSuccessful();

        } finally {
            database.endTransaction();
        }


    }

    /**
     * Clears the update flag for the user's results with this created_at text. It undoes
     * markResultForBackupUpdate and, like setBackupIdForResult, matches rows by timestamp.
     */
    public int resetBackupUpdateFlag(String onDBDate) {
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("update_result_in_database_backup_microservice", 0);

        String whereClause = "user_id = " + session.getmUserId() + " AND created_at = ?";

        int updatedRows = database.update("experiments_results", values, whereClause, new String[]{onDBDate});
        dbManager.close(database);

        if (updatedRows == -1) {

            FileLogger.error(tag, "TEST_DB_BACKUP_ON_MICROSERVICE " +
                    ": UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE" +
                    " not reset to 0 for session at date " + onDBDate);
        } else {
            FileLogger.debug(tag, "TEST_DB_BACKUP_ON_MICROSERVICE : UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE" +
                    " reset for session at date " + onDBDate);
        }

        return updatedRows;
    }

    /**
     * Writes every descriptor field to its column, including both backup columns, with the step
     * list stored as Gson JSON. user_id comes from the descriptor, not from the session. Returns
     * the new row id, or -1 on failure.
     */
    public long insertExperimentResult(AnalysisHistoryRecordDescriptor pExperimentResult) {
        FileLogger.debug(tag, "Inserting AnalysisHistoryRecordDescriptor in db...");
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("created_at", pExperimentResult.getCreatedAt());
        values.put("user_id", pExperimentResult.getUserId());
        values.put("analysis_type", pExperimentResult.getAnalysisType());
        values.put("experiment_name", pExperimentResult.getExperimentName());
        values.put("composed_experiment", pExperimentResult.getComposerExperimentJson());
        values.put("experiment_id", pExperimentResult.getComposerExperimentId());
        values.put("current_analysis_types", pExperimentResult.getCurrentAnalysisTypes());
        values.put("lambda", pExperimentResult.getLambda());
        values.put("experimentMethodId", pExperimentResult.getExperimentMethodId());
        values.put("diagnostics_id", pExperimentResult.getDiagnosticsId());
        values.put("location_description", pExperimentResult.getLocationDescription());
        values.put("location_latitude", pExperimentResult.getLocationLat());
        values.put("location_longitude", pExperimentResult.getLocationLon());
        values.put("kit_type", pExperimentResult.getKitType());
        values.put("batch", pExperimentResult.getBatch());
        values.put("ref", pExperimentResult.getRef());
        values.put("box", pExperimentResult.getBox());
        values.put("best_before", pExperimentResult.getBestBefore());
        values.put("calibration_function_grade", pExperimentResult.getCalibrationFunctionGrade());
        values.put("calibration_function_parameters", pExperimentResult.getCalibrationFunctionParameters());
        values.put("measure_unit", pExperimentResult.getMeasureUnit());
        values.put("lower_threshold", pExperimentResult.getLowerThreshold());
        values.put("upper_threshold", pExperimentResult.getUpperThreshold());
        values.put("analysis_is_over", pExperimentResult.getAnalysisIsOver());
        values.put("analysis_files_folder", pExperimentResult.getFilesFolder());
        values.put("analysis_steps_state_for_backup", pExperimentResult.getAnalysisStepsStateForBackup());
        values.put("analysis_name_provided_by_the_user", pExperimentResult.getAnalysisNameProvidedByTheUser());
        values.put("numerical_analysis_json", pExperimentResult.getNumericalAnalysisJson());
        values.put("qr_code_content", pExperimentResult.getQrCodeContent());
        values.put("cloud_results_id", pExperimentResult.getCloudResultId());
        values.put("final_results", pExperimentResult.getFinalResults());
        values.put("kinetics_analysis_time_interval", pExperimentResult.getKineticsAnalysisTimeInterval());
        values.put("kinetics_analysis_total_duration", pExperimentResult.getKineticsAnalysisTotalDuration());
        values.put("execution_mode", pExperimentResult.getColExecution());
        values.put("format", pExperimentResult.getColFormat());
        values.put("container_name", pExperimentResult.getColContainerName());
        values.put("container_kind", pExperimentResult.getColContainerKind());
        values.put("container_volume", pExperimentResult.getColContainerVolume());
        values.put("container_material", pExperimentResult.getColContainerMaterial());
        values.put("container_filling_date", pExperimentResult.getColContainerFillingDate());
        values.put("content_state", pExperimentResult.getColContentState());
        values.put("content_color", pExperimentResult.getColContentColor());
        values.put("content_kind", pExperimentResult.getColContentKind());
        values.put("content_variety", pExperimentResult.getColContentVariety());
        values.put("content_quantity", pExperimentResult.getColContentQuantity());
        values.put("content_year", pExperimentResult.getColContentYear());
        values.put("vineyard", pExperimentResult.getColVineyard());
        values.put("department", pExperimentResult.getColDepartment());
        values.put("farm", pExperimentResult.getColFarm());
        values.put("warehouse", pExperimentResult.getColWarehouse());
        values.put("calibration_function_version", pExperimentResult.getCalibrationFunctionVersion());
        values.put("id_in_database_backup_microservice", pExperimentResult.getIdInDatabaseBackupMicroservice()); // save id of record saved on database_backup_microservice
        values.put("update_result_in_database_backup_microservice",
                pExperimentResult.getUpdateResultInDatabaseBackupMicroservice());
        // Uses the same JSON format that updateStepResults writes and readAnalysisRecord parses. A
        // null list is stored as the text null.
        values.put("step_results", new Gson().toJson(pExperimentResult.getStepResults()));

        // Insert Row
        long id = database.insert("experiments_results", null, values);
        dbManager.close(database);

        if (id == -1) {

            FileLogger.error(tag, "Experiment's results not inserted!");
        } else {

            FileLogger.debug(tag, "Experiment's results inserted correctly in the db.");
        }

        return id;
    }

    /**
     * Deletes the unfinished results of every user, not only the current one. Returns the number
     * of rows removed, or -1 when there was nothing to delete.
     */
    public int deleteUnfinishedResults() {

        int rowsAffected;
        if (database == null) database = dbManager.open();

        // The "0" argument is compared against the INTEGER column after numeric affinity, so it
        // matches rows storing 0.
        rowsAffected = database.delete(
                "experiments_results",
                "analysis_is_over = ?",
                new String[]{"0"});
        FileLogger.debug(tag, "deleteExperimentResult: query = " + "DELETE FROM experiments_results WHERE analysis_is_over = '0'");

        if (rowsAffected == 0) {
            FileLogger.error(tag, "Error while deleting experiment results!");
            rowsAffected = -1;
        } else {

            FileLogger.debug(tag, "Experiment results records deleted successfully.");
        }

        dbManager.close(database);

        return rowsAffected;
    }

    /**
     * Deletes a reference by id and then flags the already backed-up color results whose steps
     * point to it. The flagging runs even when no row was deleted. Returns the delete count, 0
     * when the id was unknown.
     */
    public int deleteDeltaERef(long deltaERefId) {
        int rowsAffected;
        if (database == null) database = dbManager.open();

        rowsAffected = database.delete(
                "table_delta_e_references",
                "id = ?",
                new String[]{deltaERefId + ""});

        // mark the results using this reference for update on the backup service
        markResultsUsingDeletedRef(deltaERefId);

        if (rowsAffected == 0) {
            FileLogger.error(tag, "Error while deleting DeltaE ref!");
        } else {

            FileLogger.debug(tag, "DeltaE ref deleted successfully.");
        }

        dbManager.close(database);

        return rowsAffected;
    }

    /**
     * Insert the results of the analyzer diagnostics into the DB.
     *
     * @param lambdasCoefficients      json representation of the string matrix.
     * @param thermostatationStatus    0/1 .
     * @param thermostatationTemperature actual temperature value.
     * @param thermostatationThreshold threshold temperature value.
     * @param wifiFirmwareVersion      wifi module firmware version.
     * @param hostFirmwareVersion      host module firmware version.
     * @param bleFirmwareVersion       ble module firmware version.
     * @param dark                     json string with array of values.
     * @param pwms                     json string with array of values.
     * @param deviceId                 string representation of device id in hex.
     * @param lambdas                  json string with array of values.
     * @param exposition               exposition in float format.
     * @param filter                   filter in int format.
     * @param average                  average in int format.
     * @param gain                     gain in int format.
     * @param productSerial            product serial number of the device.
     * @param sensorSerial             sensor serial number of the device.
     * @param bleMac                   ble mac string representation.
     * @param wifiMac                  wifi mac string representation.
     * @param internalPingInterval     string representation of the number of ms of internal ping interval.
     * @return new diagnostics id.
     */
    public long insertDiagnostics(String lambdasCoefficients,
                                  int thermostatationStatus,
                                  String thermostatationTemperature,
                                  String thermostatationThreshold,
                                  String wifiFirmwareVersion,
                                  String hostFirmwareVersion,
                                  String bleFirmwareVersion,
                                  String dark,
                                  String pwms,
                                  String deviceId,
                                  String lambdas,
                                  float exposition,
                                  int filter,
                                  int average,
                                  int gain,
                                  String productSerial,
                                  String sensorSerial,
                                  String bleMac,
                                  String wifiMac,
                                  String internalPingInterval) {

        FileLogger.debug(tag, "Inserting diagnostics in db...");
        // On success the new id is kept in AppConstants.diagnosticsId, and updateDiagnostics writes
        // only to that row.
        if (database == null) database = dbManager.open();

        // The three firmware versions are written only by this insert. updateDiagnostics leaves
        // them untouched.
        ContentValues values = new ContentValues();
        values.put("lambdas_coefficients", lambdasCoefficients);
        values.put("thermostatation_status", thermostatationStatus);
        values.put("thermostatation_temperature", thermostatationTemperature);
        values.put("thermostatation_threshold", thermostatationThreshold);
        values.put("wifi_firmware_version", wifiFirmwareVersion);
        values.put("host_firmware_version", hostFirmwareVersion);
        values.put("ble_firmware_version", bleFirmwareVersion);
        values.put("dark", dark);
        values.put("pwms", pwms);
        values.put("device_id", deviceId);
        values.put("lambdas", lambdas);
        values.put("exposition", exposition);
        values.put("filter", filter);
        values.put("average", average);
        values.put("gain", gain);
        values.put("product_serial", productSerial);
        values.put("sensor_serial", sensorSerial);
        values.put("ble_mac", bleMac);
        values.put("wifi_mac", wifiMac);
        values.put("internal_ping_interval", internalPingInterval);

        // Insert Row
        long insertResult = database.insert(
                "diagnostics",
                null,
                values);
        dbManager.close(database);

        // NB insertResult is the new record ID in the DIAGNOSTICS TABLE

        if (insertResult == -1) {

            FileLogger.error(tag, "Diagnostics not inserted!");
        } else {

            FileLogger.debug(tag, "Diagnostics inserted correctly in the db.");
            // Each successful call replaces the stored id, so later updates and saveReadValues
            // calls target only the newest diagnostics row.
            AppConstants.diagnosticsId = insertResult;
        }

        return insertResult;
    }

    /**
     * Delete an experiment method from the db.
     *
     * @param idExperiment experiment method record id.
     * @return number of rows affected
     */
    public int deleteComposerExperiment(long idExperiment) {

        int rowsAffected;
        if (database == null) database = dbManager.open();

        // Built only for the debug log. The actual delete below binds the id as an argument.
        String debugQuery = "DELETE FROM composer_experiments WHERE id = '" + idExperiment + "'";

        // update reference and then delete experiment from table
        ContentValues values = new ContentValues();
        // The byte[] cast picks one overload of ContentValues.put. A bare null would be ambiguous
        // between the overloads and would not compile.
        values.put("experiment_id", (byte[]) null);
        String whereClause = "experiment_id = " + idExperiment;
        database.update("experiments_results", values, whereClause, null);

        rowsAffected = database.delete(
                "composer_experiments",
                "id = ?",
                new String[]{idExperiment + ""});
        FileLogger.debug(tag, "deleteExperimentMethod: query = " + debugQuery);

        if (rowsAffected == 0) {
            FileLogger.error(tag, "Error while deleting method's record!");
        } else {

            FileLogger.debug(tag, "Experiment method's record deleted successfully.");
        }

        dbManager.close(database);

        return rowsAffected;
    }

    /**
     * Insert a report into the db.
     *
     * @param reportJSON  json string corresponding to the report.
     * @param reportType report type.
     */
    public long insertReport(String reportJSON,
                             String reportType) {

        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("json", reportJSON);
        values.put("type", reportType);

        // Insert Row
        long insertResult = database.insert(
                "reports_not_uploaded",
                null,
                values);
        dbManager.close(database);

        if (insertResult == -1) {

            FileLogger.error(tag, "DIAGNOSTICS: Report of type " + reportType + "not inserted!");
        } else {

            FileLogger.debug(tag, "DIAGNOSTICS: Report of type " + reportType + " inserted correctly in the db.");
        }

        return insertResult;
    }

    /**
     * Delete a experiment result from the db.
     *
     * @param id experiment result record id.
     * @return number of rows affected
     */
    public int deleteExperimentResult(long id) {

        int rowsAffected;
        if (database == null) database = dbManager.open();

        String debugQuery = "DELETE FROM experiments_results WHERE id = '" + id + "'";
        rowsAffected = database.delete(
                "experiments_results",
                "id = ?",
                new String[]{id + ""});
        FileLogger.debug(tag, "deleteExperimentResult: query = " + debugQuery);

        if (rowsAffected == 0) {
            FileLogger.error(tag, "Error while deleting experiment results!");
            rowsAffected = -1;
        } else {

            FileLogger.debug(tag, "Experiment results record deleted successfully.");
        }

        dbManager.close(database);

        return rowsAffected;
    }

    /**
     * Looks the name up in sqlite_master. Indexes and triggers are listed there under their
     * table's tbl_name as well, which is why DISTINCT keeps a single row. TEMPORARY tables are
     * listed in sqlite_temp_master instead, so they are not found here.
     */
    public boolean tableExists(String tableName) {

        if (database == null) database = dbManager.open();
        String existsQuery = // query to check whether table now exists
                "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor existsCursor = database.rawQuery(existsQuery, new String[]{tableName});

        if (existsCursor != null) { // checks if query returned results

            if (existsCursor.getCount() > 0) {
                existsCursor.close();
                dbManager.close(database);
                return true;
            }

            existsCursor.close();
            dbManager.close(database);
        }
        dbManager.close(database);
        return false;
    }

    /**
     * Delete a report from the db.
     *
     * @param id report record id.
     * @return number of rows affected
     */
    public int deleteReport(long id) {

        int rowsAffected;
        if (database == null) database = dbManager.open();

        rowsAffected = database.delete(
                "reports_not_uploaded",
                "id = ?",
                new String[]{id + ""});

        if (rowsAffected == 0) {
            FileLogger.error(tag, "Error while deleting report!");
        } else {

            FileLogger.debug(tag, "Report deleted successfully.");
        }

        dbManager.close(database);

        return rowsAffected;
    }

    /**
     * Updates the row for the calibration's analysis type. When no row exists yet, the count is 0
     * and nothing is inserted, so a new type needs insertCalibrationFunction.
     */
    public long updateCalibrationFunction(CalibrationFunction calibrationFunction) {

        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("function_grade", calibrationFunction.getFunctionGrade());
        values.put("function_parameters", calibrationFunction.getFunctionParameters());
        values.put("version", calibrationFunction.getVersion());
        String whereClause = "analysis_type = ?";

        long updatedRows = database.update("table_calibration", values, whereClause,
                new String[]{calibrationFunction.getAnalysisType()});
        dbManager.close(database);

        if (updatedRows == -1) {

            FileLogger.error(tag, "Calibration function not updated!");
        } else {

            FileLogger.debug(tag, "Calibration function correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Starts from the list getPredefinedExperiments returns for the current user. For each entry
     * it unlinks the results that point at it, as deleteComposerExperiment does, then deletes it.
     * rowsAffected sums the deletes, and 0 is logged as an error.
     */
    public int deletePredefinedExperiments() {

        List<ComposerExperiment> predefinedExperiments = getPredefinedExperiments();
        int rowsAffected = 0;
        if (database == null) database = dbManager.open();

        for (ComposerExperiment compExp : predefinedExperiments) {
            long idExperiment = compExp.getmId();

            ContentValues values = new ContentValues();
            values.put("experiment_id", (byte[]) null);
            String whereClause = "experiment_id = " + idExperiment;
            database.update("experiments_results", values, whereClause, null);

            // The delete repeats the is_a_predefined_experiment = 1 test, so only predefined rows
            // can be removed even if an id were reused.
            rowsAffected += database.delete(
                    "composer_experiments",
                    "id = ? AND is_a_predefined_experiment = ?",
                    new String[]{idExperiment + "", "1"});
        }

        if (rowsAffected == 0) {

            FileLogger.error(tag, "Error while deleting method's record");
        }

        dbManager.close(database);

        return rowsAffected;
    }

    /**
     * Update a composer experiment.
     *
     * @param pComposerExperiment composer experiment model.
     * @param id                  experiment record id.
     * @return number of rows affected
     */
    public long updateComposerExperiment(ComposerExperiment pComposerExperiment, long id) {
        FileLogger.debug(tag, "Updating the experiment having id " + id + "...");
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("last_modified", AppConstants.timestamp());
        values.put("composed_experiment", pComposerExperiment.getmComposerExperiment());
        values.put("composed_experiment_name", pComposerExperiment.getExperimentName());
        values.put("current_analysis_types", pComposerExperiment.getCurrentAnalysisTypes());

        values.put("composed_experiment_icon", pComposerExperiment.getMethodIcon());
        values.put("composed_experiment_description", pComposerExperiment.getMethodDescription());
        values.put("composed_experiment_duration", pComposerExperiment.getMethodDuration());
        values.put("experimentMethodId", pComposerExperiment.getExperimentMethodId());

        // A second put with the same key replaces the first, so current_analysis_types is written
        // once with this value.
        values.put("current_analysis_types", pComposerExperiment.getCurrentAnalysisTypes());
        values.put("experiment_id", pComposerExperiment.getmExperimentTypeId());

        String whereClause = "id=" + id;

        long updatedRows = database.update("composer_experiments", values, whereClause, null);
        dbManager.close(database);

        if (updatedRows == -1) {

            FileLogger.error(tag, "An error occurred while updating the experiment");
        } else {

            FileLogger.debug(tag, "Experiment correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Delete session record.
     *
     * @return number of rows affected
     */
    public int deleteSession() {

        if (database == null) database = dbManager.open();

        // rawQuery only compiles the statement. getCount then runs it, and because DELETE returns
        // no rows the count is 0 whenever it succeeds, which is why 0 means success here.
        Cursor result = database.rawQuery("DELETE FROM session", null);

        int rowsAffected = result.getCount();
        result.close();

        if (rowsAffected == 0) {
            FileLogger.debug(tag, "Session's records deleted successfully.");
            // Removing the session entry from sqlite_sequence resets the AUTOINCREMENT counter, so
            // the next insertSession gets id 1 again.
            database.execSQL("DELETE FROM sqlite_sequence WHERE NAME = 'session'"); // Reset primary KEY
        } else {

            FileLogger.error(tag, "Error while deleting session's records!");
            rowsAffected = -1;
        }

        dbManager.close(database);

        return rowsAffected;
    }

    /**
     * Replaces accepted_conditions for one users row chosen by primary key.
     */
    public long updateAcceptedConditions(long id, String acceptedConditions) {
        FileLogger.debug(tag, "Updating accepted conditions for user having id " + id + "...");
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("accepted_conditions", acceptedConditions);

        String whereClause = "id = " + id;

        long updatedRows = database.update("users", values, whereClause, null);
        dbManager.close(database);

        if (updatedRows == -1) // when sql update command returns -1 there has been an error
        {
            FileLogger.error(tag, "User not updated!");
        } else {

            FileLogger.debug(tag, "User info correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Returns one page of the user's finished results sorted by a column chosen through filterBy;
     * unknown values fall back to id. order and page are placed into the SQL text as given, so
     * order must be ASC or DESC and page is a row OFFSET. Returns null, not an empty list, when
     * the page is empty.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getResultsPageSorted(int page, String filterBy, String order) {
        ArrayList<AnalysisHistoryRecordDescriptor> sessionsList = new ArrayList<>();
        AnalysisHistoryRecordDescriptor analysisRecordBuilt;
        Session session = getCurrentSession();
        String orderBy;

        switch (filterBy) {
            // default shares its body with ALL, so any unmatched filterBy sorts by id. A null
            // filterBy throws a NullPointerException in the switch.
            case "ALL":
            default:
                orderBy = "id";
                break;
            case "DATE":
                orderBy = "created_at";
                break;
            case "LOCATION":
                orderBy = "location_description";
                break;
            case "PARAMETER":
                orderBy = "experiment_name";
                break;
        }

        String selectQuery;
        // In colorOnly mode the SQL keeps color results only, and the loop below then drops the
        // custom ones. Otherwise every method's finished results are paged.
        if (AppConstants.colorOnly) selectQuery = "SELECT * FROM experiments_results WHERE user_id = ?" +
                " AND analysis_is_over = ? AND experimentMethodId = 'color' " +
                " ORDER BY " + orderBy + " " + order +
                " LIMIT 12 OFFSET " + page;
        else selectQuery = "SELECT * FROM experiments_results WHERE user_id = ?" +
                " AND analysis_is_over = ? " +
                " ORDER BY " + orderBy + " " + order +
                " LIMIT 12 OFFSET " + page;
        if (database == null) database = dbManager.open();
        Cursor c = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId()), "1"});

        // Check if the query into database succeeded.
        if (!c.moveToFirst()) { // check if query returned no rows
            // An empty page returns null, so callers must test for null before iterating.
            sessionsList = null;
        } else { // loop on cursor results adding them to sessionsList

            while (!c.isAfterLast()) {
                analysisRecordBuilt = readAnalysisRecord(c);
                boolean isCustom = false;
                // exclude custom analyses
                if (analysisRecordBuilt != null) {
                    // Custom analyses are dropped only when AppConstants.colorOnly is set.
                    // Otherwise every readable row is kept.
                    if (AppConstants.colorOnly) {
                        JsonObject compExpJSONObject = new Gson().fromJson(analysisRecordBuilt.getComposerExperimentJson(), JsonObject.class);
                        isCustom = compExpJSONObject.has("is_custom") && compExpJSONObject.get("is_custom").getAsBoolean();

                    }
                }
                if (!isCustom) if (analysisRecordBuilt != null) sessionsList.add(analysisRecordBuilt);

                c.moveToNext();
            }
        }

        c.close();
        //Closing database connection
        dbManager.close(database);

        return sessionsList;
    }

    /**
     * edits the description  of a delta e reference in the database
     *
     * @param sampleRecord delta E reference with edited new description.
     * @return number of rows affected
     */
    public int updateDeltaERefDescription(SampleRecord sampleRecord) {

        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("description", sampleRecord.getDescription());

        // getSampleIdInDb supplies the reference row's primary key. The same id is then passed on
        // to flag the backed-up results that use this reference.
        String whereClause = "id = " + sampleRecord.getSampleIdInDb();

        int updatedRows = database.update("table_delta_e_references", values, whereClause, null);

        // mark the results using this reference for update on the backup service
        markResultsUsingDeletedRef(sampleRecord.getSampleIdInDb());

        dbManager.close(database);

        if (updatedRows == -1) {

            FileLogger.error(tag, "DeltaE ref not updated!");
        } else {

            FileLogger.debug(tag, "DeltaE ref correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Returns the user's color results whether finished or not, with no custom filter, unlike
     * getColorResultsNotCustom and getCustomColorResults.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getColorResults() {
        ArrayList<AnalysisHistoryRecordDescriptor> sessionsList = new ArrayList<>();
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT * FROM experiments_results WHERE user_id = ? AND experimentMethodId = 'color'";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId())});

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                // A row that cannot be read (null) is skipped.
                AnalysisHistoryRecordDescriptor analysisRecord = readAnalysisRecord(cursor);
                if (analysisRecord != null) sessionsList.add(analysisRecord);
                cursor.moveToNext();
            }
        }
        cursor.close();

        dbManager.close(database);

        return sessionsList;
    }

    /**
     * Changing the user-supplied sample id also flags the backed-up results that use this
     * reference, so their backup copy is resent.
     */
    public int updateDeltaERefUserSampleId(SampleRecord sampleRecord, String updatedUserProvidedSampleId) {
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("user_provided_sample_id", updatedUserProvidedSampleId);

        String whereClause = "id = " + sampleRecord.getSampleIdInDb();

        int updatedRows = database.update("table_delta_e_references", values, whereClause, null);
        // mark the results using this reference for update on the backup service
        markResultsUsingDeletedRef(sampleRecord.getSampleIdInDb());

        dbManager.close(database);

        if (updatedRows == -1) {

            FileLogger.error(tag, "DeltaE ref not updated!");
        } else {

            FileLogger.debug(tag, "DeltaE ref correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Returns the finished color results whose composed_experiment JSON has is_custom set to true.
     * Together with getColorResultsNotCustom it splits the same set of rows in two.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getCustomColorResults() {
        ArrayList<AnalysisHistoryRecordDescriptor> sessionsList = new ArrayList<>();
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT * FROM experiments_results WHERE user_id = ?" +
                " AND analysis_is_over = ? AND experimentMethodId = 'color'";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId()), "1"});
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                AnalysisHistoryRecordDescriptor arhd = readAnalysisRecord(cursor);
                boolean isCustom = false;
                if (arhd != null) {
                    JsonObject compExpJSONObject = new Gson().fromJson(arhd.getComposerExperimentJson(), JsonObject.class);
                    isCustom = compExpJSONObject.has("is_custom") && compExpJSONObject.get("is_custom").getAsBoolean();
                }
                if (isCustom) sessionsList.add(arhd);
                cursor.moveToNext();
            }
        }
        cursor.close();

        dbManager.close(database);

        return sessionsList;
    }

    /**
     * Renaming a reference flags the results that use it, as description and sample id edits do,
     * so the backup service receives the new name.
     */
    public int updateDeltaERefSampleName(SampleRecord sampleRecord, String updatedName) {
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        values.put("sample_name", updatedName);

        String whereClause = "id = " + sampleRecord.getSampleIdInDb();

        int updatedRows = database.update("table_delta_e_references", values, whereClause, null);
        // mark the results using this reference for update on the backup service
        markResultsUsingDeletedRef(sampleRecord.getSampleIdInDb());
        dbManager.close(database);

        if (updatedRows == -1) {

            FileLogger.error(tag, "DeltaE ref not updated!");
        } else {

            FileLogger.debug(tag, "DeltaE ref correctly updated.");
        }

        return updatedRows;
    }

    /**
     * Returns one page of the user's finished results, with an optional date range and, in
     * colorOnly mode, sample id and sample name filters. The SQL LIKE clauses narrow the rows, and
     * the Java loop then checks each step's own field with contains. Outside colorOnly the sample
     * filters are not in SQL, so a page of up to 12 rows is fetched first and filtered afterwards.
     * Such a page can come back short or empty even though later pages match.
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> searchResults(int page, String filterBy,
                                                                    String order, String startDate,
                                                                    String endDate, String sampleId,
                                                                    String sampleName) {

        ArrayList<AnalysisHistoryRecordDescriptor> sessionsList = new ArrayList<>();
        AnalysisHistoryRecordDescriptor analysisRecordBuilt;
        Session session = getCurrentSession();
        String orderBy;

        switch (filterBy) {
            case "ALL":
            default:
                orderBy = "id";
                break;
            case "DATE":
                orderBy = "created_at";
                break;
            case "LOCATION":
                orderBy = "location_description";
                break;
            case "PARAMETER":
                orderBy = "experiment_name";
                break;
        }

        String queryDateRange = "";
        String queryId;
        String queryParameter;
        String selectQuery;
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(session.getmUserId()));
        selectionArgs.add("1");
        if (!"".equals(startDate) && !"".equals(endDate)) {
            // The range applies only when both ends are given. date(created_at) drops the time of
            // day, so both bounds include their whole day when passed as YYYY-MM-DD text.
            queryDateRange = " AND date(created_at) >= ? AND date(created_at) <= ?";
            selectionArgs.add(startDate);
            selectionArgs.add(endDate);
        }

        // These clauses are added to the SQL only in the colorOnly branch below. In the other
        // branch they are built but never used.
        if (!"".equals(sampleId))
            queryId = " AND step_results like ?";
        else queryId = "";

        if (!"".equals(sampleName))
            queryParameter = " AND step_results like ?";
        else queryParameter = "";

        // page is a row OFFSET, as in getResultsPageSorted, not a page index.
        String limitOffset = " LIMIT 12 OFFSET " + page;

        if (AppConstants.colorOnly) {

            // sample filters match inside the step results json
            if (!"".equals(sampleId)) selectionArgs.add("%\"sampleId\":\"%" + sampleId + "%");
            if (!"".equals(sampleName)) selectionArgs.add("%\"sampleName\":\"%" + sampleName + "%");

            // Arguments were appended in placeholder order: user id, 1, the two dates if present,
            // then the sample id pattern, then the sample name pattern. Any new clause must be
            // added in the same position in both lists.
            selectQuery = "SELECT * FROM experiments_results WHERE user_id = ?" +
                    " AND analysis_is_over = ? AND experimentMethodId = 'color' " +
                    queryDateRange +
                    queryId +
                    queryParameter +
                    " ORDER BY " + orderBy + " " + order +
                    limitOffset;
        } else {

            selectQuery = "SELECT * FROM experiments_results WHERE user_id = ?" +
                    " AND analysis_is_over = ? " +
                    queryDateRange +
                    " ORDER BY " + orderBy + " " + order +
                    limitOffset;
        }
        FileLogger.debug(tag, "selectQuery: " + selectQuery);
        if (database == null) database = dbManager.open();
        // The list is converted to an array because rawQuery takes String[].
        Cursor c = database.rawQuery(selectQuery, selectionArgs.toArray(new String[0]));

        // Check if the query into database succeeded.
        if (!c.moveToFirst()) { // check if query returned no rows
            // Like getResultsPageSorted, an empty page returns null instead of an empty list.
            sessionsList = null;
        } else { // loop on cursor results adding them to sessionsList
            while (!c.isAfterLast()) {
                analysisRecordBuilt = readAnalysisRecord(c);
                boolean isCustom = false;
                // exclude custom analyses
                if (AppConstants.colorOnly && analysisRecordBuilt != null) {
                    JsonObject compExpJSONObject = new Gson().fromJson(analysisRecordBuilt.getComposerExperimentJson(), JsonObject.class);
                    isCustom = compExpJSONObject.has("is_custom") && compExpJSONObject.get("is_custom").getAsBoolean();

                }
                if (!isCustom && analysisRecordBuilt != null) {
                    // With no sample filter every readable, non-custom record on the page is kept.
                    if ("".equals(sampleId) && "".equals(sampleName)) {
                        sessionsList.add(analysisRecordBuilt);
                    } else {
                        boolean foundByID = false;
                        if (!"".equals(sampleId)) {
                            for (StepResult sr : analysisRecordBuilt.getStepResults()) {
                                if (sr.getSampleId() != null &&
                                        sr.getSampleId().contains(sampleId)) {
                                    sessionsList.add(analysisRecordBuilt);
                                    foundByID = true;
                                    break;
                                }
                            }
                        }
                        if (!"".equals(sampleName)) {
                            // foundByID prevents adding the same record twice when both its sample
                            // id and its sample name match.
                            if (!foundByID) {
                                for (StepResult sr : analysisRecordBuilt.getStepResults()) {
                                    if (sr.getSampleName() != null &&
                                            sr.getSampleName().contains(sampleName)) {
                                        sessionsList.add(analysisRecordBuilt);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                c.moveToNext();
            }
        }

        c.close();
        //Closing database connection
        dbManager.close(database);

        return sessionsList;
    }

    /**
     * Updates the diagnostics record having the stored diagnostics id,
     * if such a record has been created.
     *
     * @param lambdasCoefficients      json representation of the string matrix.
     * @param thermostatationStatus    0/1 .
     * @param thermostatationTemperature actual temperature value.
     * @param thermostatationThreshold threshold temperature value.
     * @param dark                     json string with array of values.
     * @param pwms                     json string with array of values.
     * @param deviceId                 string representation of device id in hex.
     * @param lambdas                  json string with array of values.
     * @param exposition               exposition in float format.
     * @param filter                   filter in int format.
     * @param average                  average in int format.
     * @param gain                     gain in int format.
     * @param productSerial            product serial number of the device.
     * @param sensorSerial             sensor serial number of the device.
     * @param bleMac                   ble mac string representation.
     * @param wifiMac                  wifi mac string representation.
     * @param internalPingInterval     string representation of the number of ms of internal ping interval.
     */
    public void updateDiagnostics(String lambdasCoefficients,
                                  int thermostatationStatus,
                                  String thermostatationTemperature,
                                  String thermostatationThreshold,
                                  String dark,
                                  String pwms,
                                  String deviceId,
                                  String lambdas,
                                  float exposition,
                                  int filter,
                                  int average,
                                  int gain,
                                  String productSerial,
                                  String sensorSerial,
                                  String bleMac,
                                  String wifiMac,
                                  String internalPingInterval) {
        long updatedRows;
        // Only the row created by insertDiagnostics is updated. AppConstants.diagnosticsId is set
        // there, and -1 means no such row yet. Firmware versions are written only at insert and
        // are not changed here.
        if (AppConstants.diagnosticsId != -1) {

            FileLogger.debug(tag, "Updating the diagnostics having id " + AppConstants.diagnosticsId + "...");
            if (database == null) database = dbManager.open();

            ContentValues values = new ContentValues();
            values.put("lambdas_coefficients", lambdasCoefficients);
            values.put("thermostatation_status", thermostatationStatus);
            values.put("thermostatation_temperature", thermostatationTemperature);
            values.put("thermostatation_threshold", thermostatationThreshold);
            values.put("dark", dark);
            values.put("pwms", pwms);
            values.put("device_id", deviceId);
            values.put("lambdas", lambdas);
            values.put("exposition", exposition);
            values.put("filter", filter);
            values.put("average", average);
            values.put("gain", gain);
            values.put("product_serial", productSerial);
            values.put("sensor_serial", sensorSerial);
            values.put("ble_mac", bleMac);
            values.put("wifi_mac", wifiMac);
            values.put("internal_ping_interval", internalPingInterval);

            // AppConstants.diagnosticsId is a long, so the concatenated clause can only be id=
            // followed by a number.
            String whereClause = "id=" + AppConstants.diagnosticsId;

            updatedRows = database.update("diagnostics", values, whereClause, null);
            dbManager.close(database);

            if (updatedRows == -1) {
                FileLogger.error(tag, "An error occurred while updating the diagnostics");
            } else {

                FileLogger.debug(tag, "Diagnostics correctly updated.");
            }

        } else {

            FileLogger.debug(tag, "Not updating the diagnostics since the record has not been created yet (diagnostic process not successfully completed yet)");
        }
    }

    /**
     * Stores the readings (comma-separated) in one column of the diagnostics row of this
     * connection, e.g. the dark read again after the warm-up. Nothing is written before that row
     * exists.
     *
     * @return the number of rows updated.
     */
    public long saveReadValues(String readValues, String column) {
        if (AppConstants.diagnosticsId == -1) {
            FileLogger.debug(tag, "Not saving the " + column + " since the diagnostics record has not been created yet");
            return 0;
        }
        if (database == null) database = dbManager.open();
        ContentValues values = new ContentValues();
        values.put(column, readValues);
        // column is used as the ContentValues key, so it names the diagnostics column to write. An
        // unknown name makes the update fail in SQLite.
        long updatedRows = database.update("diagnostics", values, "id=?", new String[]{"" + AppConstants.diagnosticsId});
        dbManager.close(database);
        return updatedRows;
    }

    /**
     * Retrieves the list of analysis sessions that have not been concluded by the signed in user from the db.
     *
     * @return list of analysis sessions that have not been concluded by the signed in user from the db
     */
    public ArrayList<AnalysisHistoryRecordDescriptor> getUnfinishedResults() {
        ArrayList<AnalysisHistoryRecordDescriptor> sessionsList = new ArrayList<>();
        Session session = getCurrentSession();
        if (database == null) database = dbManager.open();

        String selectQuery = "SELECT * FROM experiments_results WHERE user_id = ?" +
                " AND analysis_is_over = ? ORDER BY id DESC";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(session.getmUserId()), String.valueOf(0)});
        // Returns the same rows as getUnfinishedResultsPage without LIMIT or OFFSET, newest id
        // first. A null from readAnalysisRecord is added to the list as is.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Add session to sessionsList.
                sessionsList.add(readAnalysisRecord(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbManager.close(database);
        return sessionsList;
    }

    /**
     * update an inserted experiment result
     *
     * @param pExperimentResult analysis descriptor
     * @param id                descriptor record in db
     * @return affected rows
     */

    public long updateExperimentResult(AnalysisHistoryRecordDescriptor pExperimentResult, long id) {
        FileLogger.debug(tag, "Updating the experiment result having id " + id + "...");
        if (database == null) database = dbManager.open();

        ContentValues values = new ContentValues();
        // Writes the same columns as insertExperimentResult, including created_at and user_id, so
        // a descriptor with stale values overwrites the stored ones. The id column itself is never
        // changed.
        values.put("created_at", pExperimentResult.getCreatedAt());
        values.put("user_id", pExperimentResult.getUserId());
        values.put("analysis_type", pExperimentResult.getAnalysisType());
        values.put("experiment_name", pExperimentResult.getExperimentName());
        values.put("composed_experiment", pExperimentResult.getComposerExperimentJson());
        values.put("experiment_id", pExperimentResult.getComposerExperimentId());
        values.put("current_analysis_types", pExperimentResult.getCurrentAnalysisTypes());
        values.put("lambda", pExperimentResult.getLambda());
        values.put("experimentMethodId", pExperimentResult.getExperimentMethodId());
        values.put("diagnostics_id", pExperimentResult.getDiagnosticsId());
        values.put("location_description", pExperimentResult.getLocationDescription());
        values.put("location_latitude", pExperimentResult.getLocationLat());
        values.put("location_longitude", pExperimentResult.getLocationLon());
        values.put("kit_type", pExperimentResult.getKitType());
        values.put("batch", pExperimentResult.getBatch());
        values.put("ref", pExperimentResult.getRef());
        values.put("box", pExperimentResult.getBox());
        values.put("best_before", pExperimentResult.getBestBefore());
        values.put("calibration_function_grade", pExperimentResult.getCalibrationFunctionGrade());
        values.put("calibration_function_parameters", pExperimentResult.getCalibrationFunctionParameters());
        values.put("measure_unit", pExperimentResult.getMeasureUnit());
        values.put("lower_threshold", pExperimentResult.getLowerThreshold());
        values.put("upper_threshold", pExperimentResult.getUpperThreshold());
        values.put("analysis_is_over", pExperimentResult.getAnalysisIsOver());
        values.put("analysis_files_folder", pExperimentResult.getFilesFolder());
        values.put("analysis_steps_state_for_backup", pExperimentResult.getAnalysisStepsStateForBackup());
        values.put("analysis_name_provided_by_the_user", pExperimentResult.getAnalysisNameProvidedByTheUser());
        values.put("numerical_analysis_json", pExperimentResult.getNumericalAnalysisJson());
        values.put("qr_code_content", pExperimentResult.getQrCodeContent());
        values.put("cloud_results_id", pExperimentResult.getCloudResultId());
        values.put("final_results", pExperimentResult.getFinalResults());
        values.put("kinetics_analysis_time_interval", pExperimentResult.getKineticsAnalysisTimeInterval());
        values.put("kinetics_analysis_total_duration", pExperimentResult.getKineticsAnalysisTotalDuration());
        values.put("execution_mode", pExperimentResult.getColExecution());
        values.put("format", pExperimentResult.getColFormat());
        values.put("container_name", pExperimentResult.getColContainerName());
        values.put("container_kind", pExperimentResult.getColContainerKind());
        values.put("container_volume", pExperimentResult.getColContainerVolume());
        values.put("container_material", pExperimentResult.getColContainerMaterial());
        values.put("container_filling_date", pExperimentResult.getColContainerFillingDate());
        values.put("content_state", pExperimentResult.getColContentState());
        values.put("content_color", pExperimentResult.getColContentColor());
        values.put("content_kind", pExperimentResult.getColContentKind());
        values.put("content_variety", pExperimentResult.getColContentVariety());
        values.put("content_quantity", pExperimentResult.getColContentQuantity());
        values.put("content_year", pExperimentResult.getColContentYear());
        values.put("vineyard", pExperimentResult.getColVineyard());
        values.put("department", pExperimentResult.getColDepartment());
        values.put("farm", pExperimentResult.getColFarm());
        values.put("warehouse", pExperimentResult.getColWarehouse());
        values.put("calibration_function_version", pExperimentResult.getCalibrationFunctionVersion());
        values.put("id_in_database_backup_microservice", pExperimentResult.getIdInDatabaseBackupMicroservice());
        values.put("update_result_in_database_backup_microservice",
                pExperimentResult.getUpdateResultInDatabaseBackupMicroservice());
        values.put("step_results", new Gson().toJson(pExperimentResult.getStepResults()));

        // The target row is chosen by the id argument, not by any id held inside the descriptor.
        String whereClause = "id=" + id;

        long updatedRows = database.update("experiments_results", values, whereClause, null);
        dbManager.close(database);

        if (updatedRows == -1) {

            FileLogger.error(tag, "An error occurred while updating the experiment result");
        } else {

            FileLogger.debug(tag, "Experiment result correctly updated.");
        }

        return updatedRows;
    }
}
