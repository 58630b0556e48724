/*
 * Keeps the AnalysisAdditionalInfo given at construction along with a list of
 * ExperimentBlockFragment objects that starts empty and grows through addFragment.
 */
package app.analysis;

import com.calrerio.braneno.fragments.ExperimentBlockFragment;
import com.calrerio.braneno.model.AnalysisAdditionalInfo;

import java.util.ArrayList;

public class ExperimentBlockCollection {
	
	private ArrayList<ExperimentBlockFragment> fragments = null;
	private AnalysisAdditionalInfo analysisInfo = null;
	
	public ExperimentBlockCollection(AnalysisAdditionalInfo analysisInfo) {
		this.fragments = new ArrayList<ExperimentBlockFragment>();
		this.analysisInfo = analysisInfo;
	}
	
	public boolean addFragment(ExperimentBlockFragment fragment) {
		return this.fragments.add(fragment);
	}
	
	/**
	 * Returns the internal list itself, so changes made by callers alter this collection.
	 */
	public ArrayList<ExperimentBlockFragment> getFragments() {
		return this.fragments;
	}

}
