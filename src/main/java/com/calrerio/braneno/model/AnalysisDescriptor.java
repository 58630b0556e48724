/*
 * Groups what one analysis carries: a type string, an ordered list of ExperimentBlockFragment
 * objects, the AnalysisAdditionalInfo metadata and a colour channel index. The class also exposes
 * analysis-name strings and the channel indices 0, 1 and 2, named red, green and blue.
 */
package com.calrerio.braneno.model;

import com.calrerio.braneno.fragments.ExperimentBlockFragment;

import java.util.ArrayList;

public class AnalysisDescriptor {

    public static String ETANOLO_ANALYSIS = "Etanolo";

    public static String ACIDO_ACETICO_ANALYSIS = "Acido Acetico";

    public static String SO2_LIB_ANALYSIS = "SO2 Libera";

    public static String SO2_TOT_ANALYSIS = "SO2 Totale";

    public static String GLUCOSIO_ANALYSIS = "Glucosio";

    private String type;

    private ArrayList<ExperimentBlockFragment> analysisFragmentList = null;

    private AnalysisAdditionalInfo additionalInfo = null;

    public static int CHANNEL_RED = 0;

    public static int CHANNEL_GREEN = 1;

    public static int CHANNEL_BLUE = 2;

    /**
     * Both constructors overwrite this default, so CHANNEL_GREEN applies only when a caller passes
     * it in.
     */
    private int processingChannel = CHANNEL_GREEN;

    public AnalysisDescriptor(String type, AnalysisAdditionalInfo additionalInfo, int processingChannel) {
        this.type = type;
        analysisFragmentList = new ArrayList<>();
        this.additionalInfo = additionalInfo;
        this.processingChannel = processingChannel;
    }

    /**
     * The list is stored by reference, not copied, so later changes made through the caller's
     * reference or through addAnalysisFragment show up on both sides. It must be non-null before
     * addAnalysisFragment is called.
     */
    public AnalysisDescriptor(String type, AnalysisAdditionalInfo additionalInfo, ArrayList<ExperimentBlockFragment> analysisFragmentList, int processingChannel) {
        this.type = type;
        this.analysisFragmentList = analysisFragmentList;
        this.additionalInfo = additionalInfo;
        this.processingChannel = processingChannel;

    }

    /**
     * Appends to the end, so fragments keep the order in which they were added; it passes on
     * ArrayList.add's result, which is always true.
     */
    public boolean addAnalysisFragment(ExperimentBlockFragment experimentBlockFragment) {
        return analysisFragmentList.add(experimentBlockFragment);
    }

    public AnalysisAdditionalInfo getAdditionalInfo() {
        return additionalInfo;
    }

    public ArrayList<ExperimentBlockFragment> getAnalysisFragmentList() {
        return analysisFragmentList;
    }

    public int getProcessingChannel() {
        return processingChannel;
    }

    public String getType() {
        return type;
    }

    public void setAdditionalInfo(AnalysisAdditionalInfo additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setAnalysisFragmentList(ArrayList<ExperimentBlockFragment> analysisFragmentList) {
        this.analysisFragmentList = analysisFragmentList;
    }

    public void setProcessingChannel(int processingChannel) {
        this.processingChannel = processingChannel;
    }

    public void setType(String type) {
        this.type = type;
    }
}
