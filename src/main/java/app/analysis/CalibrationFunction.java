/*
 * Holds one analysis type's calibration function, with its version, parameter text and grade; the
 * constructor sets all four values and the getters only read them back.
 */
package app.analysis;

/**
 * One row of table_calibration: the calibration function of an analysis type.
 */
public class CalibrationFunction {
    private String analysisType;
    private int version;
    /**
     * Kept as raw text: nothing here parses it or checks it against functionGrade.
     */
    private String functionParameters;
    private int functionGrade;

    public CalibrationFunction(String analysisType, int version, String functionParameters, int functionGrade) {
        this.analysisType = analysisType;
        this.version = version;
        this.functionParameters = functionParameters;
        this.functionGrade = functionGrade;
    }

    public String getAnalysisType() {
        return analysisType;
    }

    public int getVersion() {
        return version;
    }

    public String getFunctionParameters() {
        return functionParameters;
    }

    public int getFunctionGrade() {
        return functionGrade;
    }
}
