/*
 * Carries one analysis result as a flat set of fields that the constructors fill and the getters
 * read back, with no validation, defaults or derived values anywhere. The full constructor copies
 * each argument into the field of the same name. The shorter constructor forwards to it with id 0,
 * so an unsaved record is built first and setId gives it its stored id later. Only a handful of
 * fields have setters: id, userId, step results, composer JSON, final results, the two
 * backup-service fields and the additional info. Every other value is fixed once the object
 * exists, unless Gson fills the fields by reflection.
 */
package com.calrerio.braneno.model;

import java.util.ArrayList;

import app.analysis.StepResult;

/**
 * One analysis result, a row of experiments_results (columns in table order), plus the additional
 * info attached when it is read back. A plain data class; Gson also serializes it for the backup
 * service and for resuming an unfinished analysis.
 */
public class AnalysisHistoryRecordDescriptor {

    /**
     * Row id. It is 0 for a record made by the shorter constructor and not yet stored, until setId
     * replaces it.
     */
    private long id;
    private long userId;
    /**
     * Kept as a raw int code, stored exactly as passed. Nothing here checks it against a set of
     * known values.
     */
    private int analysisType;
    private String createdAt;
    /**
     * Held by reference. The list passed in, or set later, is the same object that getStepResults
     * returns, so changes made through either side affect this record.
     */
    private ArrayList<StepResult> stepResults;
    private String experimentName;
    private String composerExperimentJson;
    private long composerExperimentId;
    private String currentAnalysisTypes;
    private float lambda;
    private String experimentMethodId;
    private long diagnosticsId;
    private String locationDescription;
    /**
     * Latitude and longitude are doubles with no range check and no missing-value marker, so 0.0
     * is stored like any other coordinate.
     */
    private double locationLat;
    private double locationLon;
    private String kitType;
    /**
     * batch, ref, box and bestBefore are four adjacent String parameters in the constructor, where
     * an argument mix-up compiles without complaint.
     */
    private String batch;
    private String ref;
    private String box;
    private String bestBefore;
    /**
     * calibrationFunctionGrade, calibrationFunctionParameters and calibrationFunctionVersion are
     * separate fields, each passed and read on its own; nothing here ties them together.
     */
    private int calibrationFunctionGrade;
    private String calibrationFunctionParameters;
    private String measureUnit;
    /**
     * Both thresholds are plain floats, with no check that lowerThreshold is below upperThreshold.
     * A caller that swaps them gets them back swapped.
     */
    private float lowerThreshold;
    private float upperThreshold;
    /**
     * An int rather than a boolean, so readers compare it against numbers; the class itself never
     * interprets it.
     */
    private int analysisIsOver;
    private String filesFolder;
    private String analysisStepsStateForBackup;
    private String analysisNameProvidedByTheUser;
    private String numericalAnalysisJson;
    private String qrCodeContent;
    private String cloudResultId;
    private String finalResults;
    /**
     * Two longs with no unit stated here. They are copied and returned unchanged, so readers get
     * whatever unit the caller used.
     */
    private long kineticsAnalysisTimeInterval;
    private long kineticsAnalysisTotalDuration;
    /**
     * The col fields are all Strings taken in one long run of constructor parameters, where the
     * compiler cannot catch two of them passed in swapped order.
     */
    private String colExecution;
    private String colFormat;
    private String colContainerName;
    private String colContainerKind;
    private String colContainerVolume;
    private String colContainerMaterial;
    private String colContainerFillingDate;
    private String colContentState;
    private String colContentColor;
    private String colContentKind;
    private String colContentVariety;
    private String colContentQuantity;
    private String colContentYear;
    private String colVineyard;
    private String colDepartment;
    private String colFarm;
    private String colWarehouse;
    private int calibrationFunctionVersion;
    /**
     * Can be replaced after construction through its setter, unlike most fields; the value from
     * the constructor may be null.
     */
    private String idInDatabaseBackupMicroservice;
    private int updateResultInDatabaseBackupMicroservice;
    /**
     * Not a constructor parameter, so every constructed record starts with null here and keeps it
     * until setAnalysisAdditionalInfo runs. Code reading it must allow for null.
     */
    private AnalysisAdditionalInfo analysisAdditionalInfo;

    /**
     * Assigns each argument to its field one for one and checks nothing: null strings, NaN floats
     * and zero ids are all kept as given. Many neighbouring parameters share a type (runs of
     * Strings, the two floats, the two doubles, the two longs). The call site must therefore
     * follow this exact order, since a swapped pair compiles and silently stores values in the
     * wrong fields.
     */
    public AnalysisHistoryRecordDescriptor(
            long id,
            long userId,
            int analysisType,
            String createdAt,
            ArrayList<StepResult> stepResults,
            String experimentName,
            String composerExperimentJson,
            long composerExperimentId,
            String currentAnalysisTypes,
            float lambda,
            String experimentMethodId,
            long diagnosticsId,
            String locationDescription,
            double locationLat,
            double locationLon,
            String kitType,
            String batch,
            String ref,
            String box,
            String bestBefore,
            int calibrationFunctionGrade,
            String calibrationFunctionParameters,
            String measureUnit,
            float lowerThreshold,
            float upperThreshold,
            int analysisIsOver,
            String filesFolder,
            String analysisStepsStateForBackup,
            String analysisNameProvidedByTheUser,
            String numericalAnalysisJson,
            String qrCodeContent,
            String cloudResultId,
            String finalResults,
            long kineticsAnalysisTimeInterval,
            long kineticsAnalysisTotalDuration,
            String colExecution,
            String colFormat,
            String colContainerName,
            String colContainerKind,
            String colContainerVolume,
            String colContainerMaterial,
            String colContainerFillingDate,
            String colContentState,
            String colContentColor,
            String colContentKind,
            String colContentVariety,
            String colContentQuantity,
            String colContentYear,
            String colVineyard,
            String colDepartment,
            String colFarm,
            String colWarehouse,
            int calibrationFunctionVersion,
            String idInDatabaseBackupMicroservice,
            int updateResultInDatabaseBackupMicroservice) {
        this.id = id;
        this.userId = userId;
        this.analysisType = analysisType;
        this.createdAt = createdAt;
        this.stepResults = stepResults;
        this.experimentName = experimentName;
        this.composerExperimentJson = composerExperimentJson;
        this.composerExperimentId = composerExperimentId;
        this.currentAnalysisTypes = currentAnalysisTypes;
        this.lambda = lambda;
        this.experimentMethodId = experimentMethodId;
        this.diagnosticsId = diagnosticsId;
        this.locationDescription = locationDescription;
        this.locationLat = locationLat;
        this.locationLon = locationLon;
        this.kitType = kitType;
        this.batch = batch;
        this.ref = ref;
        this.box = box;
        this.bestBefore = bestBefore;
        this.calibrationFunctionGrade = calibrationFunctionGrade;
        this.calibrationFunctionParameters = calibrationFunctionParameters;
        this.measureUnit = measureUnit;
        this.lowerThreshold = lowerThreshold;
        this.upperThreshold = upperThreshold;
        this.analysisIsOver = analysisIsOver;
        this.filesFolder = filesFolder;
        this.analysisStepsStateForBackup = analysisStepsStateForBackup;
        this.analysisNameProvidedByTheUser = analysisNameProvidedByTheUser;
        this.numericalAnalysisJson = numericalAnalysisJson;
        this.qrCodeContent = qrCodeContent;
        this.cloudResultId = cloudResultId;
        this.finalResults = finalResults;
        this.kineticsAnalysisTimeInterval = kineticsAnalysisTimeInterval;
        this.kineticsAnalysisTotalDuration = kineticsAnalysisTotalDuration;
        this.colExecution = colExecution;
        this.colFormat = colFormat;
        this.colContainerName = colContainerName;
        this.colContainerKind = colContainerKind;
        this.colContainerVolume = colContainerVolume;
        this.colContainerMaterial = colContainerMaterial;
        this.colContainerFillingDate = colContainerFillingDate;
        this.colContentState = colContentState;
        this.colContentColor = colContentColor;
        this.colContentKind = colContentKind;
        this.colContentVariety = colContentVariety;
        this.colContentQuantity = colContentQuantity;
        this.colContentYear = colContentYear;
        this.colVineyard = colVineyard;
        this.colDepartment = colDepartment;
        this.colFarm = colFarm;
        this.colWarehouse = colWarehouse;
        this.calibrationFunctionVersion = calibrationFunctionVersion;
        this.idInDatabaseBackupMicroservice = idInDatabaseBackupMicroservice;
        this.updateResultInDatabaseBackupMicroservice = updateResultInDatabaseBackupMicroservice;
    }

    /**
     * A result not stored yet (id 0), arguments in the same order as above but starting with
     * createdAt, userId, analysisType, stepResults.
     */
    public AnalysisHistoryRecordDescriptor(
            String createdAt,
            long userId,
            int analysisType,
            ArrayList<StepResult> stepResults,
            String experimentName,
            String composerExperimentJson,
            long composerExperimentId,
            String currentAnalysisTypes,
            float lambda,
            String experimentMethodId,
            long diagnosticsId,
            String locationDescription,
            double locationLat,
            double locationLon,
            String kitType,
            String batch,
            String ref,
            String box,
            String bestBefore,
            int calibrationFunctionGrade,
            String calibrationFunctionParameters,
            String measureUnit,
            float lowerThreshold,
            float upperThreshold,
            int analysisIsOver,
            String filesFolder,
            String analysisStepsStateForBackup,
            String analysisNameProvidedByTheUser,
            String numericalAnalysisJson,
            String qrCodeContent,
            String cloudResultId,
            String finalResults,
            long kineticsAnalysisTimeInterval,
            long kineticsAnalysisTotalDuration,
            String colExecution,
            String colFormat,
            String colContainerName,
            String colContainerKind,
            String colContainerVolume,
            String colContainerMaterial,
            String colContainerFillingDate,
            String colContentState,
            String colContentColor,
            String colContentKind,
            String colContentVariety,
            String colContentQuantity,
            String colContentYear,
            String colVineyard,
            String colDepartment,
            String colFarm,
            String colWarehouse,
            int calibrationFunctionVersion,
            String idInDatabaseBackupMicroservice,
            int updateResultInDatabaseBackupMicroservice) {
        // Passes 0 for id and moves createdAt back behind userId and analysisType, to match the
        // full constructor's order. For example, a call starting ("t", 5, 2, steps) yields id 0,
        // userId 5, analysisType 2 and createdAt "t"; the remaining arguments pass straight
        // through in their positions.
        this(0, userId, analysisType, createdAt, stepResults, experimentName,
                composerExperimentJson, composerExperimentId, currentAnalysisTypes, lambda,
                experimentMethodId, diagnosticsId, locationDescription, locationLat, locationLon, kitType,
                batch, ref, box, bestBefore, calibrationFunctionGrade, calibrationFunctionParameters,
                measureUnit, lowerThreshold, upperThreshold, analysisIsOver, filesFolder,
                analysisStepsStateForBackup, analysisNameProvidedByTheUser, numericalAnalysisJson,
                qrCodeContent, cloudResultId, finalResults, kineticsAnalysisTimeInterval,
                kineticsAnalysisTotalDuration, colExecution, colFormat, colContainerName, colContainerKind,
                colContainerVolume, colContainerMaterial, colContainerFillingDate, colContentState,
                colContentColor, colContentKind, colContentVariety, colContentQuantity, colContentYear,
                colVineyard, colDepartment, colFarm, colWarehouse, calibrationFunctionVersion,
                idInDatabaseBackupMicroservice, updateResultInDatabaseBackupMicroservice);
    }

    /**
     * Returns 0 for an unsaved record built by the shorter constructor.
     */
    public long getId() {
        return id;
    }

    /**
     * Overwrites the id with no check, so a second call also replaces an id that was already
     * stored.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getAnalysisType() {
        return analysisType;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns the stored list itself, which is null if null was passed. Callers that modify it
     * change this record's steps.
     */
    public ArrayList<StepResult> getStepResults() {
        return stepResults;
    }

    /**
     * Replaces the reference, not the contents; the previous list is left untouched.
     */
    public void setStepResults(ArrayList<StepResult> stepResults) {
        this.stepResults = stepResults;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public String getComposerExperimentJson() {
        return composerExperimentJson;
    }

    /**
     * Lets the composer JSON be swapped after construction while composerExperimentId stays fixed,
     * so keeping the two consistent is left to the caller.
     */
    public void setComposerExperimentJson(String composerExperimentJson) {
        this.composerExperimentJson = composerExperimentJson;
    }

    public long getComposerExperimentId() {
        return composerExperimentId;
    }

    public String getCurrentAnalysisTypes() {
        return currentAnalysisTypes;
    }

    public float getLambda() {
        return lambda;
    }

    public String getExperimentMethodId() {
        return experimentMethodId;
    }

    public long getDiagnosticsId() {
        return diagnosticsId;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public double getLocationLat() {
        return locationLat;
    }

    public double getLocationLon() {
        return locationLon;
    }

    public String getKitType() {
        return kitType;
    }

    public String getBatch() {
        return batch;
    }

    public String getRef() {
        return ref;
    }

    public String getBox() {
        return box;
    }

    public String getBestBefore() {
        return bestBefore;
    }

    public int getCalibrationFunctionGrade() {
        return calibrationFunctionGrade;
    }

    public String getCalibrationFunctionParameters() {
        return calibrationFunctionParameters;
    }

    public String getMeasureUnit() {
        return measureUnit;
    }

    public float getLowerThreshold() {
        return lowerThreshold;
    }

    public float getUpperThreshold() {
        return upperThreshold;
    }

    /**
     * Returns the raw int described at analysisIsOver.
     */
    public int getAnalysisIsOver() {
        return analysisIsOver;
    }

    public String getFilesFolder() {
        return filesFolder;
    }

    public String getAnalysisStepsStateForBackup() {
        return analysisStepsStateForBackup;
    }

    public String getAnalysisNameProvidedByTheUser() {
        return analysisNameProvidedByTheUser;
    }

    public String getNumericalAnalysisJson() {
        return numericalAnalysisJson;
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public String getCloudResultId() {
        return cloudResultId;
    }

    public String getFinalResults() {
        return finalResults;
    }

    /**
     * Overwrites the stored final results string and accepts null.
     */
    public void setFinalResults(String finalResults) {
        this.finalResults = finalResults;
    }

    public long getKineticsAnalysisTimeInterval() {
        return kineticsAnalysisTimeInterval;
    }

    public long getKineticsAnalysisTotalDuration() {
        return kineticsAnalysisTotalDuration;
    }

    public String getColExecution() {
        return colExecution;
    }

    public String getColFormat() {
        return colFormat;
    }

    public String getColContainerName() {
        return colContainerName;
    }

    public String getColContainerKind() {
        return colContainerKind;
    }

    public String getColContainerVolume() {
        return colContainerVolume;
    }

    public String getColContainerMaterial() {
        return colContainerMaterial;
    }

    public String getColContainerFillingDate() {
        return colContainerFillingDate;
    }

    public String getColContentState() {
        return colContentState;
    }

    public String getColContentColor() {
        return colContentColor;
    }

    public String getColContentKind() {
        return colContentKind;
    }

    public String getColContentVariety() {
        return colContentVariety;
    }

    public String getColContentQuantity() {
        return colContentQuantity;
    }

    public String getColContentYear() {
        return colContentYear;
    }

    public String getColVineyard() {
        return colVineyard;
    }

    public String getColDepartment() {
        return colDepartment;
    }

    public String getColFarm() {
        return colFarm;
    }

    public String getColWarehouse() {
        return colWarehouse;
    }

    public int getCalibrationFunctionVersion() {
        return calibrationFunctionVersion;
    }

    public String getIdInDatabaseBackupMicroservice() {
        return idInDatabaseBackupMicroservice;
    }

    /**
     * Accepts any value, null included, and the getter returns it unchanged.
     */
    public void setIdInDatabaseBackupMicroservice(String idInDatabaseBackupMicroservice) {
        this.idInDatabaseBackupMicroservice = idInDatabaseBackupMicroservice;
    }

    public int getUpdateResultInDatabaseBackupMicroservice() {
        return updateResultInDatabaseBackupMicroservice;
    }

    /**
     * The int is stored without interpretation; the class gives no meaning to particular values.
     */
    public void setUpdateResultInDatabaseBackupMicroservice(int updateResultInDatabaseBackupMicroservice) {
        this.updateResultInDatabaseBackupMicroservice = updateResultInDatabaseBackupMicroservice;
    }

    /**
     * The only way to fill analysisAdditionalInfo; a later call replaces the earlier object.
     */
    public void setAnalysisAdditionalInfo(AnalysisAdditionalInfo analysisAdditionalInfo) {
        this.analysisAdditionalInfo = analysisAdditionalInfo;
    }
}
