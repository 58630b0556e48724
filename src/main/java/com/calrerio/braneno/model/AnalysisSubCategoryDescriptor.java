/*
 * Holds one analysis subcategory: its own id, the id of its parent category, a name, a description
 * and duration text. A static lookup turns ids 0 to 4 into name constants of AnalysisDescriptor.
 */
package com.calrerio.braneno.model;

import android.content.Context;

public class AnalysisSubCategoryDescriptor {

        /**
         * These values match the case labels in getSubCategoryNameById. Those cases use literals,
         * so changing a value here means changing the switch too.
         */
        public static final int SUB_CATEGORY_SO2_TOT_ID = 0;
        public static final int SUB_CATEGORY_GLUCOSIO_ID = 1;
        public static final int SUB_CATEGORY_SO2_LIB_ID = 2;
        public static final int SUB_CATEGORY_ETANOLO_ID = 3;
        public static final int SUB_CATEGORY_ACIDO_ACETICO_ID = 4;



    private int internalId;
    private String name;
    private String description;
    private String durationInfo;
    private int categoryId;


    /**
     * categoryId comes second among the arguments but is assigned last. Both ids are ints, so
     * passing them swapped still compiles.
     */
    public AnalysisSubCategoryDescriptor(int internalId, int categoryId, String name, String description, String durationInfo){
        this.internalId = internalId;
        this.name = name;
        this.description = description;
        this.durationInfo = durationInfo;
        this.categoryId = categoryId;
    }

    /**
     * Maps each id to the AnalysisDescriptor name that matches the constant above, for example 2
     * gives SO2_LIB_ANALYSIS. Any other id returns null.
     */
    public static String getSubCategoryNameById(Context context, int id) {
        switch (id) {
            case 0:
                return AnalysisDescriptor.SO2_TOT_ANALYSIS;
            case 1:
                return AnalysisDescriptor.GLUCOSIO_ANALYSIS;
            case 2:
                return AnalysisDescriptor.SO2_LIB_ANALYSIS;
            case 3:
                return AnalysisDescriptor.ETANOLO_ANALYSIS;
            case 4:
                return AnalysisDescriptor.ACIDO_ACETICO_ANALYSIS;
            default:
                return null;
        }
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getDescription() {
        return description;
    }

    public String getDurationInfo() {
        return durationInfo;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getName() {
        return name;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDurationInfo(String durationInfo) {
        this.durationInfo = durationInfo;
    }

    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
