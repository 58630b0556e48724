/*
 * Describes one step of an analysis for display: the analysis and step titles, a description, two
 * int image ids, main and second capacity and quantity strings, and a zoom flag. The three
 * constructors set fewer fields in turn, and only the nine-argument one turns the zoom flag on.
 * Setters can change every field later.
 */
package com.calrerio.braneno.model;

import app.model.AnalysisOutputData;

public class AnalysisStepDescriptor implements AnalysisOutputData {

    private String analysys_title;
    private String step_title;
    private String step_description;
    /**
     * Both int ids stay 0 when the constructor used does not take them.
     */
    private int img_step_resID;
    private int img_cuvette_resID;
    private String capacity_main;
    /**
     * The second capacity and quantity stay "-1" unless the nine-argument constructor or a setter
     * replaces them.
     */
    private String capacity_second = "-1";
    private String quantity_main;
    private java.lang.String quantity_second = "-1";

    /**
     * This flag does not follow the second values: the nine-argument constructor sets it true even
     * when given "-1" for them, and its setter changes it alone.
     */
    private boolean addictionalZoomFlag = false;


    /**
     * The arguments come as capacity_main, quantity_main, capacity_second, quantity_second, which
     * is not the field order. All four are Strings, so a swap still compiles.
     */
    public AnalysisStepDescriptor(java.lang.String analysys_title, String step_title, java.lang.String step_description, int img_step_resID, int img_cuvette_resID, String capacity_main, String quantity_main, String capacity_second, java.lang.String quantity_second) {

        this.analysys_title = analysys_title;
        this.step_title = step_title;
        this.step_description = step_description;
        this.img_step_resID = img_step_resID;
        this.img_cuvette_resID = img_cuvette_resID;
        this.capacity_main = capacity_main;
        this.capacity_second = capacity_second;
        this.quantity_main = quantity_main;
        this.quantity_second = quantity_second;
        this.addictionalZoomFlag = true;
    }

    /**
     * Leaves the second capacity and quantity at "-1" and the zoom flag false.
     */
    public AnalysisStepDescriptor(java.lang.String analysys_title, String step_title, java.lang.String step_description, int img_step_resID, int img_cuvette_resID, String capacity_main, String quantity_main) {

        this.analysys_title = analysys_title;
        this.step_title = step_title;
        this.step_description = step_description;
        this.img_step_resID = img_step_resID;
        this.img_cuvette_resID = img_cuvette_resID;
        this.capacity_main = capacity_main;
        this.quantity_main = quantity_main;
    }

    /**
     * Sets only the text and the step image; the cuvette id stays 0 and the main capacity and
     * quantity stay null.
     */
    public AnalysisStepDescriptor(String analysys_title, String step_title, String step_description, int img_step_resID) {
        this.analysys_title = analysys_title;
        this.step_title = step_title;
        this.step_description = step_description;
        this.img_step_resID = img_step_resID;
    }

    public String getAnalysys_title() {
        return analysys_title;
    }

    public String getStep_title() {
        return step_title;
    }

    public java.lang.String getStep_description() {
        return step_description;
    }

    public int getImg_step_resID() {
        return img_step_resID;
    }

    public int getImg_cuvette_resID() {
        return img_cuvette_resID;
    }

    public String getCapacity_main() {
        return capacity_main;
    }

    public String getCapacity_second() {
        return capacity_second;
    }

    public String getQuantity_main() {
        return quantity_main;
    }

    public java.lang.String getQuantity_second() {
        return quantity_second;
    }

    public void setAnalysys_title(java.lang.String analysys_title) {
        this.analysys_title = analysys_title;
    }

    public void setStep_title(java.lang.String step_title) {
        this.step_title = step_title;
    }

    public void setStep_description(java.lang.String step_description) {
        this.step_description = step_description;
    }

    public void setImg_step_resID(int img_step_resID) {
        this.img_step_resID = img_step_resID;
    }

    public void setImg_cuvette_resID(int img_cuvette_resID) {
        this.img_cuvette_resID = img_cuvette_resID;
    }

    public void setCapacity_main(java.lang.String capacity_main) {
        this.capacity_main = capacity_main;
    }

    public void setCapacity_second(java.lang.String capacity_second) {
        this.capacity_second = capacity_second;
    }

    public void setQuantity_main(java.lang.String quantity_main) {
        this.quantity_main = quantity_main;
    }

    public void setQuantity_second(java.lang.String quantity_second) {
        this.quantity_second = quantity_second;
    }

    public boolean isAddictionalZoomFlag() {
        return addictionalZoomFlag;
    }

    public void setAddictionalZoomFlag(boolean addictionalZoomFlag) {
        this.addictionalZoomFlag = addictionalZoomFlag;
    }
}
