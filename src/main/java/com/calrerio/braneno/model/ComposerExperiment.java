/*
 * Plain record of one experiment: a local id, the owner's user id, created and last-modified
 * times, a name, and a composer-experiment string. It also holds a method icon, description and
 * duration, a type id, a string of analysis types, a predefined marker and a method id. One
 * constructor fills every field, and the setters overwrite them one at a time with no checks.
 */
package com.calrerio.braneno.model;

public class ComposerExperiment {
    private long mId;
    private long mUserId;
    /**
     * The times are kept as strings and are not parsed or compared here.
     */
    private String mCreatedAt;
    private String mLastModified;



    private String experimentName;
    /**
     * Kept as a single string; nothing in this class reads its contents.
     */
    private String mComposerExperiment;
    private String methodIcon;
    private String methodDescription;
    private String methodDuration;
    /**
     * The type id is a long, while the method id below is a String.
     */
    private long mExperimentTypeId;
    /**
     * The analysis types are kept as one string and are not split here.
     */
    private String currentAnalysisTypes;
    /**
     * An int, not a boolean; isAPredefinedExperiment returns it as is, so callers compare its
     * value themselves.
     */
    private int isAPredefinedExperiment;
    private String experimentMethodId;

    /**
     * The name comes first, before the ids, which is not the field order. Most arguments are
     * Strings next to each other, so swapping two of them still compiles and stores the wrong
     * values.
     */
    public ComposerExperiment(String experimentName, long mId, long mUserId, String mCreatedAt, String mLastModified, String mComposerExperiment, String methodIcon, String methodDescription, String methodDuration, long mExperimentTypeId, String currentAnalysisTypes, int isAPredefinedExperiment, String experimentMethodId) {

        this.experimentName = experimentName;
        this.mId = mId;
        this.mUserId = mUserId;
        this.mCreatedAt = mCreatedAt;
        this.mLastModified = mLastModified;
        this.mComposerExperiment = mComposerExperiment;
        this.methodIcon = methodIcon;
        this.methodDescription = methodDescription;
        this.methodDuration = methodDuration;
        this.mExperimentTypeId = mExperimentTypeId;
        this.currentAnalysisTypes = currentAnalysisTypes;
        this.isAPredefinedExperiment = isAPredefinedExperiment;
        this.experimentMethodId = experimentMethodId;
    }

    public String getCurrentAnalysisTypes() {
        return currentAnalysisTypes;
    }

    public String getExperimentMethodId() {
        return experimentMethodId;
    }

    public int isAPredefinedExperiment() {
        return isAPredefinedExperiment;
    }

    public long getmExperimentTypeId() {
        return mExperimentTypeId;
    }

    public String getmCreatedAt() {
        return mCreatedAt;
    }

    public String getmLastModified() {
        return mLastModified;
    }

    public String getmComposerExperiment() {
        return mComposerExperiment;
    }

    public long getmId() {
        return mId;
    }

    public long getmUserId() {
        return mUserId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public String getMethodIcon() {
        return methodIcon;
    }

    public String getMethodDescription() {
        return methodDescription;
    }

    public String getMethodDuration() {
        return methodDuration;
    }

    /**
     * Named setAPredefinedExperiment, while the matching getter is isAPredefinedExperiment, and it
     * takes an int.
     */
    public void setAPredefinedExperiment(int APredefinedExperiment) {
        isAPredefinedExperiment = APredefinedExperiment;
    }

    public void setCurrentAnalysisTypes(String currentAnalysisTypes) {
        this.currentAnalysisTypes = currentAnalysisTypes;
    }

    public void setExperimentMethodId(String experimentMethodId) {
        this.experimentMethodId = experimentMethodId;
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }

    public void setMethodDescription(String methodDescription) {
        this.methodDescription = methodDescription;
    }

    public void setMethodDuration(String methodDuration) {
        this.methodDuration = methodDuration;
    }

    public void setMethodIcon(String methodIcon) {
        this.methodIcon = methodIcon;
    }

    public void setmComposerExperiment(String mComposerExperiment) {
        this.mComposerExperiment = mComposerExperiment;
    }

    public void setmCreatedAt(String mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public void setmExperimentTypeId(long mExperimentTypeId) {
        this.mExperimentTypeId = mExperimentTypeId;
    }

    public void setmId(long mId) {
        this.mId = mId;
    }

    public void setmLastModified(String mLastModified) {
        this.mLastModified = mLastModified;
    }

    public void setmUserId(long mUserId) {
        this.mUserId = mUserId;
    }

}
