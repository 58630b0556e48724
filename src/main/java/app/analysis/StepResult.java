/*
 * Holds one measurement step of an analysis. Its fields are the spectrum type in x, read and
 * reference values as strings, block and sample identity, batch, optical path, dilution factor,
 * the ΔE reference id and a list of SampleTag objects. Every field has a plain getter and setter,
 * and the tag list is also managed by key through addTag and deleteTag.
 */
package app.analysis;

import app.model.AnalysisOutputData;

import java.util.ArrayList;

public class StepResult implements AnalysisOutputData {
    private String x;
    private String readValues;
    private String refValues;
    private String blockId;
    private String blockType;
    private String sampleName;
    private String sampleId;
    private String batch;
    private ArrayList<SampleTag> tags;
    private float opticalPath;
    private String dilutionFactor;
    /**
     * Id of the ΔE reference of this sample, as given to the constructor (-1 = none) or set later
     * through setRefForDeltaEId.
     */
    private long refForDeltaEId=0;

    /**
     * Each result starts with its own empty tag list. spectrumTypevalue becomes x and refForDeltaE
     * becomes the ΔE reference id.
     */
    public StepResult(String spectrumTypevalue, String readValuesValue, String sampleNameValue, String blockId

    , String blockType, String batch, String refValuesValue, float opticalPathValue, String dilutionFactor, String sampleId,
                      long refForDeltaE, long tempBlock, String extractFrom, String extractTill, String tempInitialOfBlock,
                      String tempFinalOfBlock, long tempHysteresis, long heatingCoolingRate) {
        this.x = spectrumTypevalue;
        this.readValues = readValuesValue;
        this.sampleName = sampleNameValue;
        this.blockId = blockId;
        this.blockType = blockType;
        this.batch = batch;
        this.tags = new ArrayList<SampleTag>();
        this.refValues = refValuesValue;
        this.opticalPath=opticalPathValue;
        this.dilutionFactor = dilutionFactor;
        this.sampleId = sampleId;
        this.refForDeltaEId = refForDeltaE;
    }

    /**
     * Keys act as unique: a tag whose key matches an existing one replaces it at the same
     * position, and otherwise it is appended. With tags [A=1, B=2], adding B=5 gives [A=1, B=5],
     * and adding C=3 then gives [A=1, B=5, C=3]. Keys are compared with equals, so a stored tag
     * with a null key throws.
     */
    public void addTag(SampleTag tag){
        boolean alreadyExists = false;
        for(int i=0; i<this.tags.size(); i++){
            if(this.tags.get(i).getKey().equals(tag.getKey())){
                this.tags.set(i, tag);
                alreadyExists = true;
                break;
            }
        }
        if(!alreadyExists){
            this.tags.add(tag);
        }
    }

    public void clearTags(){
        this.tags.clear();
    }

    /**
     * Removes the first tag whose key equals the argument's key, and does nothing if none matches.
     */
    public void deleteTag(SampleTag tag){
        for(SampleTag tg : this.tags){
            if(tg.getKey().equals(tag.getKey())){
                this.tags.remove(tg);
                // Leaving the loop right after remove avoids the ConcurrentModificationException
                // the for-each iterator would throw on its next step.
                break;
            }
        }
    }

    public String getBatch() {
        return batch;
    }

    public String getBlockId() {
        return blockId;
    }

    public String getBlockType() {
        return blockType;
    }

    public String getDilutionFactor() {
        return dilutionFactor;
    }

    public float getOpticalPath() {
        return opticalPath;
    }

    public String getReadValues() {
        return readValues;
    }

    public long getRefForDeltaEId() {
        return refForDeltaEId;
    }

    public String getRefValues() {
        return refValues;
    }

    public String getSampleId() {
        return sampleId;
    }

    public String getSampleName() {
        return sampleName;
    }

    /**
     * Returns the live list, so edits made through it bypass addTag's key replacement.
     */
    public ArrayList<SampleTag> getTags() {
        return tags;
    }

    public String getX() {
        return x;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setBlockType(String blockType) {
        this.blockType = blockType;
    }

    public void setDilutionFactor(String dilutionFactor) {
        this.dilutionFactor = dilutionFactor;
    }

    public void setOpticalPath(float opticalPath) {
        this.opticalPath = opticalPath;
    }

    public void setReadValues(String readValues) {
        this.readValues = readValues;
    }

    public void setRefForDeltaEId(long refForDeltaEId) {
        this.refForDeltaEId = refForDeltaEId;
    }

    public void setRefValues(String refValues) {
        this.refValues = refValues;
    }

    public void setSampleId(String sampleId) {
        this.sampleId = sampleId;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    /**
     * Replaces the list reference, and any duplicate keys in the given list are kept.
     */
    public void setTags(ArrayList<SampleTag> tags) {
        this.tags = tags;
    }

    public void setX(String x) {
        this.x = x;
    }
}
