package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.analysis.FileLogger;

/**
 * Owns the app's SQLite database: one helper per application, and one shared connection that
 * every MainDbDataSource uses. The tables are those the queries in MainDbDataSource read and write.
 */
public class DbManager extends SQLiteOpenHelper {

    private static final String tag = "DbManager";
    private static final String DATABASE_NAME = "smart_analysis.db";
    private static final int DATABASE_VERSION = 1;

    private static DbManager instance;

    private final Context appContext;

    private DbManager(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    public static synchronized DbManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new DbManager(appContext);
        }
        return instance;
    }

    /**
     * The shared connection, opened (and the tables created) on first use.
     */
    public synchronized SQLiteDatabase open() {
        return getWritableDatabase();
    }

    /**
     * Ends one use of the handle. The handle is the one shared connection: MainDbDataSource keeps
     * it in a field and goes on using it after this call, and other instances hold the same
     * object, so it is not closed here. It lives as long as the application.
     */
    public synchronized void close(SQLiteDatabase db) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        FileLogger.debug(tag, "Creating the database tables...");

        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, first_name TEXT, last_name TEXT, username TEXT, institution TEXT, email TEXT, password TEXT, created_at DATETIME, user_id_for_messages TEXT, profile_image_path TEXT, cloud_user_id TEXT, role TEXT, accepted_conditions TEXT, country TEXT, uuid TEXT, deleted_results_while_offline TEXT);");

        db.execSQL("CREATE TABLE session (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, created_at DATETIME, col_token TEXT, col_token_expires INTEGER, col_token_type TEXT, col_token_scope TEXT, col_token_refresh TEXT);");

        db.execSQL("CREATE TABLE composer_experiments (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, created_at DATETIME, last_modified DATETIME, composed_experiment TEXT, composed_experiment_name TEXT, experiment_id INTEGER, composed_experiment_icon TEXT, composed_experiment_description TEXT, composed_experiment_duration TEXT, current_analysis_types TEXT, is_a_predefined_experiment INTEGER, experimentMethodId TEXT);");

        // The columns of migrateExperimentResultsTable, then the two backup-service columns at
        // positions 53 and 54, where readAnalysisRecord reads them.
        db.execSQL("CREATE TABLE experiments_results (id INTEGER PRIMARY KEY AUTOINCREMENT, created_at DATETIME NOT NULL, user_id INTEGER NOT NULL, analysis_type VARCHAR(500) NOT NULL, step_results TEXT NOT NULL, experiment_id INTEGER, experiment_name VARCHAR(500) NOT NULL, composed_experiment TEXT NOT NULL, current_analysis_types TEXT NOT NULL, lambda REAL NOT NULL, experimentMethodId TEXT NOT NULL, diagnostics_id INTEGER NOT NULL, location_description TEXT NOT NULL, location_latitude REAL NOT NULL, location_longitude REAL NOT NULL, kit_type VARCHAR(500) NOT NULL, batch VARCHAR(500) NOT NULL, ref TEXT NOT NULL, box VARCHAR(500) NOT NULL, best_before VARCHAR(500) NOT NULL, calibration_function_grade INTEGER, calibration_function_parameters VARCHAR(500), measure_unit VARCHAR(500), lower_threshold REAL NOT NULL, upper_threshold REAL NOT NULL, analysis_is_over INTEGER NOT NULL, analysis_files_folder TEXT NOT NULL, analysis_steps_state_for_backup TEXT NOT NULL, analysis_name_provided_by_the_user TEXT NOT NULL, numerical_analysis_json TEXT NOT NULL, qr_code_content TEXT NOT NULL, cloud_results_id TEXT NOT NULL, final_results TEXT NOT NULL, kinetics_analysis_time_interval INTEGER NOT NULL, kinetics_analysis_total_duration INTEGER NOT NULL, execution_mode VARCHAR(500) NOT NULL, format VARCHAR(500) NOT NULL, container_name TEXT NOT NULL, container_kind TEXT NOT NULL, container_volume VARCHAR(500) NOT NULL, container_material TEXT NOT NULL, container_filling_date TEXT NOT NULL, content_state TEXT NOT NULL, content_color TEXT NOT NULL, content_kind TEXT NOT NULL, content_variety TEXT NOT NULL, content_quantity TEXT NOT NULL, content_year TEXT NOT NULL, vineyard TEXT NOT NULL, department TEXT NOT NULL, farm TEXT NOT NULL, warehouse TEXT NOT NULL, calibration_function_version INTEGER, id_in_database_backup_microservice TEXT, update_result_in_database_backup_microservice INTEGER, FOREIGN KEY (user_id) REFERENCES users(id), FOREIGN KEY (experiment_id) REFERENCES composer_experiments(id));");

        // readDeltaERef reads these by position.
        db.execSQL("CREATE TABLE table_delta_e_references (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, session_id_in_db INTEGER, session_name TEXT, session_date TEXT, sample_name TEXT, a430 TEXT, a700 TEXT, ebc TEXT, asbc TEXT, chroma REAL, hue REAL, l REAL, a REAL, b REAL, description TEXT, user_provided_sample_id TEXT);");

        db.execSQL("CREATE TABLE table_calibration (analysis_type TEXT, version INTEGER, function_parameters TEXT, function_grade INTEGER);");

        db.execSQL("CREATE TABLE diagnostics (id INTEGER PRIMARY KEY AUTOINCREMENT, lambdas_coefficients TEXT, thermostatation_status INTEGER, thermostatation_temperature TEXT, thermostatation_threshold TEXT, wifi_firmware_version TEXT, host_firmware_version TEXT, ble_firmware_version TEXT, dark TEXT, pwms TEXT, device_id TEXT, lambdas TEXT, exposition REAL, filter INTEGER, average INTEGER, gain INTEGER, product_serial TEXT, sensor_serial TEXT, ble_mac TEXT, wifi_mac TEXT, internal_ping_interval TEXT);");

        // getReportsNotUploaded reads these by position.
        db.execSQL("CREATE TABLE reports_not_uploaded (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT, type TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
