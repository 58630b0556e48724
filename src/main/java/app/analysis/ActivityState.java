package app.analysis;

/**
 * What ExecutorFragment hands to ExecutorActivity after every change of the run: the step results
 * as JSON and the identity of the experiment. The blocks read it back through
 * ExecutorActivity.getBleConnection().
 */
public class ActivityState {

    private String resultsJson;
    private String experimentJson;
    private String experimentName;
    private String creationDate;
    private String executionDate;
    private String notes;
    private long composerExperimentId;
    private int analysisType;
    private String analysisTypes;
    private float lambda;
    private String methodId;

    public ActivityState(String resultsJson, String experimentJson, String experimentName, String creationDate,
                         String executionDate, String notes, long composerExperimentId, int analysisType,
                         String analysisTypes, float lambda, String methodId) {
        this.resultsJson = resultsJson;
        this.experimentJson = experimentJson;
        this.experimentName = experimentName;
        this.creationDate = creationDate;
        this.executionDate = executionDate;
        this.notes = notes;
        this.composerExperimentId = composerExperimentId;
        this.analysisType = analysisType;
        this.analysisTypes = analysisTypes;
        this.lambda = lambda;
        this.methodId = methodId;
    }

    /** The step results of the run, as a JSON array of StepResult. */
    public String getResultsJson() {
        return resultsJson;
    }

    /** The composer graph of the experiment. */
    public String getExperimentJson() {
        return experimentJson;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public long getComposerExperimentId() {
        return composerExperimentId;
    }

    /** The category of the analysis: 2 wine, 3 oil, 4 beer, 5 cows. */
    public int getCategoryId() {
        return analysisType;
    }

    /** The "name:flag|name:flag" list of the analysis types to perform. */
    public String getAnalysisTypes() {
        return analysisTypes;
    }

    public float getLambda() {
        return lambda;
    }

    public String getMethodId() {
        return methodId;
    }
}
