package app.analysis;

/**
 * A key/value tag attached to a sample (StepResult, AnalysisRecord).
 */
public class SampleTag {
    private String key;
    private String value;

    public SampleTag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
