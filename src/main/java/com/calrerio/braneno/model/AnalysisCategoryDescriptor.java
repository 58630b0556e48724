/*
 * Describes an analysis category by integer id, display name, description and extra text, and
 * offers a static lookup from an id to a category name. Equality and hashing use only the id, so
 * two descriptors with the same id but different texts count as the same category in sets and
 * maps.
 */
package com.calrerio.braneno.model;

import android.content.Context;

import com.calrerio.braneno.R;

public class AnalysisCategoryDescriptor {

    private int internalId;
    private String name;
    private String description;

    private String additionalInfo;

    public AnalysisCategoryDescriptor(int internalId, String name, String description, String additionalInfo) {
        this.internalId = internalId;
        this.name = name;
        this.description = description;
        this.additionalInfo = additionalInfo;
    }

    /**
     * Only id 2 reads a localized string from the context's resources, and ids 3 to 5 return fixed
     * literals. Any other id, including 0 and 1 used by AnalysisDescriptorManager, returns null,
     * so callers must handle a null name.
     */
    public static String getCategoryNameById(Context context, int category_id) {
        String ret;
        switch(category_id){
            case 2:
                ret = context.getString(R.string.experiment_wine_category_name);
                break;
            case 3:
                ret = "Olio";
                break;
            case 4:
                ret = "Birra";
                break;
            case 5:
                ret = "Mucche stressate";
                break;
            default:
                ret = null;
        }

        return ret;
    }

    @Override
    public boolean equals(Object o) {
        // Anything that is not an AnalysisCategoryDescriptor, including null, is not equal.
        if (!(o instanceof AnalysisCategoryDescriptor)) {
            return false;
        }
        AnalysisCategoryDescriptor analysisCategoryDescriptor = (AnalysisCategoryDescriptor) o;
        return this.internalId == analysisCategoryDescriptor.getInternalId();
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, which compares nothing else.
        return internalId;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getDescription() {
        return description;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getName() {
        return name;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
