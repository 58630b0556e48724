package app.listeners;

import app.model.AnalysisOutputData;

/**
 * Told by an analysis block when its step is completed.
 */
public interface AnalysisStepListener {
    void onStepCompleted(AnalysisOutputData results, boolean hasNextStep);
}
