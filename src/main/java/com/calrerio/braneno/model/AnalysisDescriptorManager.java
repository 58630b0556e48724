/*
 * Builds, once per instance, a fixed list of the analysis categories and answers lookups on it by
 * id. The constructor needs a non-null Context, because the names and descriptions for ids 1 and 0
 * and the name for id 2 come from string resources, while ids 3 to 5 use fixed literals. Lookups
 * and getAnalysisCategoryList both work on that same list, so changes made through the returned
 * list affect later lookups.
 */
package com.calrerio.braneno.model;

import android.content.Context;

import com.calrerio.braneno.R;

import java.util.ArrayList;
import java.util.Iterator;

public class AnalysisDescriptorManager {

    private ArrayList<AnalysisCategoryDescriptor> analysisCategoryList = null;

    private Context mContext = null;

    private static AnalysisDescriptorManager instance = null;


    public AnalysisDescriptorManager(Context context){
        this.mContext = context;
        // The list has to exist before initAnalysisCategoryList runs, because that method adds to
        // it.
        analysisCategoryList = new ArrayList();
        initAnalysisCategoryList();
    }

    /**
     * Entries are added in the order 1, 0, 2, 3, 4, 5, and that is the order callers of
     * getAnalysisCategoryList see; each id appears once.
     */
    private void initAnalysisCategoryList() {

        AnalysisCategoryDescriptor analysisCategoryDescriptor = null;

        //General analysis
        analysisCategoryDescriptor = new AnalysisCategoryDescriptor(
                1,
                mContext.getResources().getString(R.string.experiment_general_category_name),
                mContext.getResources().getString(R.string.general_analysis_category_descr),
                ""
        );

        analysisCategoryList.add(analysisCategoryDescriptor);


        //Calibration Task
        analysisCategoryDescriptor = new AnalysisCategoryDescriptor(
                0,
                mContext.getResources().getString(R.string.calibration_running),
                mContext.getResources().getString(R.string.calibration_category_descr),
                ""
        );

        analysisCategoryList.add(analysisCategoryDescriptor);

        //Wine Category
        analysisCategoryDescriptor = new AnalysisCategoryDescriptor(
                2,
                mContext.getResources().getString(R.string.experiment_wine_category_name),
                "",
                ""
        );

        analysisCategoryList.add(analysisCategoryDescriptor);

        //Oil Category
        analysisCategoryDescriptor = new AnalysisCategoryDescriptor(
                3,
                "Olio",
                "",
                ""
        );

        analysisCategoryList.add(analysisCategoryDescriptor);

        //Beer Category
        analysisCategoryDescriptor = new AnalysisCategoryDescriptor(
                4,
                "Birra",
                "",
                ""
        );

        analysisCategoryList.add(analysisCategoryDescriptor);


        //Stressed Cows Category
        analysisCategoryDescriptor = new AnalysisCategoryDescriptor(
                5,
                "Mucche stressate",
                "",
                ""
        );

        analysisCategoryList.add(analysisCategoryDescriptor);

    }

    /**
     * A linear scan returns the first entry whose id matches. Since the ids are unique, that is
     * the only match; an unknown id, for example 6, falls through the loop and returns null.
     */
    public AnalysisCategoryDescriptor getAnalysisCategoryDescriptorByInternalId(int internalId){

        Iterator<AnalysisCategoryDescriptor> iterator = this.analysisCategoryList.iterator();
        AnalysisCategoryDescriptor current = null;

        while(iterator.hasNext()){
            current = iterator.next();
            if (current.getInternalId()==internalId) {
                return current;
            }
        }

        return null;
    }

    public ArrayList<AnalysisCategoryDescriptor> getAnalysisCategoryList() {
        return analysisCategoryList;
    }
}
