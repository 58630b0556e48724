/*
 * Abstract base for fragments that each run one block of an analysis. It holds the block's id, its
 * parameter strings, a visibility flag and a listener. Subclasses supply data through initData and
 * setData and report it through getOutputAnalysisData. goToNextStep passes that output to the
 * listener. A broadcast receiver can be stored so it can later be unregistered with the fragment's
 * context.
 */
package com.calrerio.braneno.fragments;

import android.content.BroadcastReceiver;

import androidx.fragment.app.Fragment;

import app.model.AnalysisOutputData;
import app.listeners.AnalysisStepListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class ExperimentBlockFragment extends Fragment
{

    /**
     * This field is static, so setDescription changes the value seen by every subclass and
     * instance.
     */
    public static String description = "ExperimentBlockFragment";

    public static String getDescription()
    {
        return description;
    }

    public static void setDescription(String description)
    {
        ExperimentBlockFragment.description = description;
    }

    private AnalysisStepListener onAnalysisStepCompletedListener;

    private String params;
    private String graphicalParams;
    private String bgImageParams;
    private String blockId;

    private boolean isNowVisible = false;
    private BroadcastReceiver broadcastReceiver;

    public ExperimentBlockFragment()
    {

    }


    /**
     * Android recreates fragments through the no-argument constructor, which leaves the listener
     * unset; setOnAnalysisStepCompletedListener restores it.
     */
    public ExperimentBlockFragment(AnalysisStepListener listener)
    {
        onAnalysisStepCompletedListener = listener;
    }

    /**
     * Reflects only the last notifyVisibility call; nothing else updates the flag.
     */
    public boolean amINowVisible()
    {
        return isNowVisible;
    }

    public abstract ExperimentBlockFragment initData(AnalysisOutputData data);

    public abstract void setData(AnalysisOutputData data);

    public void recoverPartialAnalysis(String mExperimentData)
    {
    }

    public abstract AnalysisOutputData getOutputAnalysisData();

    public abstract String getTitle();

    public String getParams()
    {
        return params;
    }

    public void setParams(String params)
    {
        this.params = params;
    }

    public String getGraphicalParams()
    {
        return graphicalParams;
    }

    public void setGraphicalParams(String graphicalParams)
    {
        this.graphicalParams = graphicalParams;
    }

    public String getBgImageParams()
    {
        return bgImageParams;
    }

    public void setBgImageParams(String bgImageParams)
    {
        this.bgImageParams = bgImageParams;
    }

    public String getBlockId()
    {
        return blockId;
    }

    public void setBlockId(String blockId)
    {
        this.blockId = blockId;
    }

    public void notifyVisibility(boolean visible)
    {
        isNowVisible = visible;
    }

    public void setOnAnalysisStepCompletedListener(AnalysisStepListener listener)
    {
        onAnalysisStepCompletedListener = listener;
    }

    // hands this block's output to the listener so the analysis can move on
    public void goToNextStep(boolean isRerun)
    {
        // The listener must be set before this runs, or the call throws a NullPointerException.
        onAnalysisStepCompletedListener.onStepCompleted
                (
                        getOutputAnalysisData(),
                        isRerun
                );
    }

    public void setBroadcastReceiver(BroadcastReceiver broadcastReceiver)
    {
        this.broadcastReceiver = broadcastReceiver;
    }

    public void unRegisterBroadcastReceiver()
    {
        // getContext() is non-null only while the fragment is attached, and the receiver passed
        // here is whatever setBroadcastReceiver last stored.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }
}
