package app.model;

/**
 * Marker for what an analysis block hands on when its step is completed (StepResult,
 * AnalysisStepDescriptor, AnalysisImageData, ParcelableString…).
 */
public interface AnalysisOutputData {
}
