/*
 * Mutable holder for one analysis run. Its id and name are fixed at construction, and everything
 * else (operator, sample code, timing, thresholds, calibration, raw data, status and result) is
 * filled in later through setters. Object fields stay null, timestamp stays 0 and completed stays
 * false until a setter runs, so readers have to handle unset values. The SampleTag list is created
 * in the constructor and grows only through addItem.
 */
package app.analysis;

import java.util.ArrayList;

public class AnalysisRecord {
    private String analysisId;
    private String analysisName;
    /**
     * Holds whatever setTimestamp receives, with no unit conversion.
     */
    private long timestamp;
    /**
     * Created in the constructor, so addItem never meets a null list; getItems hands out this same
     * list.
     */
    private ArrayList<SampleTag> items;
    /**
     * Starts false and changes only through setCompleted.
     */
    private boolean completed = false;
    private String operatorName;
    /**
     * Kept as text, unlike the numeric timestamp.
     */
    private String endTime;
    private String sampleCode;

    private String completionNote;
    private String thresholdUnit;

    private String serialNumber;
    private String qrCode;
    private String unitLabel;
    /**
     * Thresholds are kept as strings, so any numeric comparison needs the caller to parse them
     * first.
     */
    private String thresholdLow;
    private String thresholdHigh;
    private String status;
    private String calibrationData;
    private String rawData;
    private String instrumentId;
    private String measurementMode;
    private String flowId;

    private String resultValue;
    private String reference;
    private String batchNumber;
    private String label;

    /**
     * Only the id, the name and the empty item list are set here; neither argument is checked, so
     * null is accepted.
     */
    public AnalysisRecord(String analysisId, String analysisName){
        this.analysisId = analysisId;
        this.analysisName = analysisName;
        items = new ArrayList<SampleTag>();
    }

    public void setResultValue(String resultValue) {
        this.resultValue = resultValue;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setUnitLabel(String unitLabel) {
        this.unitLabel = unitLabel;
    }

    public void setThresholdLow(String thresholdLow) {
        this.thresholdLow = thresholdLow;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setThresholdHigh(String thresholdHigh) {
        this.thresholdHigh = thresholdHigh;
    }

    public void setSampleCode(String sampleCode) {
        this.sampleCode= sampleCode;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCompletionNote(String completionNote) {
        this.completionNote = completionNote;
    }

    /**
     * Appends without checking for null or duplicates and keeps insertion order.
     */
    public void addItem(SampleTag item){
        items.add(item);
    }

    public String getStatus() {
        return status;
    }

    public String getCalibrationData() {
        return calibrationData;
    }

    public String getRawData() {
        return rawData;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public String getMeasurementMode() {
        return measurementMode;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getUnitLabel() {
        return unitLabel;
    }

    public String getThresholdLow() {
        return thresholdLow;
    }

    public String getThresholdHigh() {
        return thresholdHigh;
    }

    public String getSampleCode() {
        return sampleCode;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getAnalysisName() {
        return analysisName;
    }

    public String getAnalysisId() {
        return analysisId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the live list, so a caller's additions or removals change this record.
     */
    public ArrayList<SampleTag> getItems() {
        return items;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCalibrationData(String calibrationData) {
        this.calibrationData = calibrationData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }

    public void setMeasurementMode(String measurementMode) {
        this.measurementMode = measurementMode;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }


    public void setThresholdUnit(String thresholdUnit) {
        this.thresholdUnit = thresholdUnit;
    }
}
