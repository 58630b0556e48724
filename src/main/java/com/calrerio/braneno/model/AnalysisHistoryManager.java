/*
 * Reads and writes analysis history records through MainDbDataSource, creating a new data source
 * for each call. Loaded pages are kept in a static list shared by every instance, so a load from
 * any instance replaces what getAnalysisHistoryList returns everywhere. An insert stores the new
 * row id in AppConstants.lastRecordId, and updateAnalysisHistoryRecord then updates that row, so
 * the insert has to come first. When AppConstants.dbDisabled is set, the write methods skip the
 * database and report success.
 */
package com.calrerio.braneno.model;

import android.content.Context;

import app.db.MainDbDataSource;

import java.util.ArrayList;

import app.analysis.AppConstants;
import app.analysis.FileLogger;

public class AnalysisHistoryManager {

    public static String TAG = "AnalysisHistoryManager";

    private static ArrayList<AnalysisHistoryRecordDescriptor> analysisHistoryList;

    private Context mContext;

    private int offset;

    private String filter;

    private String ordering;


    /**
     * Unlike the four-argument constructor, this one loads nothing and leaves offset at 0;
     * getAnalysisHistoryList returns null until a load has run on some instance.
     */
    public AnalysisHistoryManager(Context context){
        this.filter = "ALL";
        this.ordering = "DESC";
        this.mContext = context;
    }

    public AnalysisHistoryManager(Context context, int offset, String filter, String ordering){
        this.mContext = context;
        this.offset = offset;
        this.filter = filter;
        this.ordering = ordering;

        loadAnalysisHistoryRecordList();
    }

    public boolean addAnalysisHistoryRecord(AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor){

        boolean retValue = true;

        // With the database disabled, nothing is written, lastRecordId is left unchanged and the
        // method still returns true.
        if (!AppConstants.dbDisabled){
            MainDbDataSource dataSource = new MainDbDataSource(mContext);
            long result = dataSource.insertExperimentResult(analysisHistoryRecordDescriptor);
            // A result of -1 counts as a failed insert; any other value is taken as the new row
            // id.
            if (result !=-1){
                //everything ok
                AppConstants.lastRecordId = result;
                FileLogger.debug(TAG, "Record inserted correctly in db");
                retValue = true;

            } else {
                retValue = false;
            }
        }

        return retValue;
    }

    public ArrayList<AnalysisHistoryRecordDescriptor> getAnalysisHistoryList() {
        return analysisHistoryList;
    }

    public String getFilter() {
        return filter;
    }

    public String getOrdering() {
        return ordering;
    }

    public void loadAnalysisHistoryRecordList(){

        MainDbDataSource dataSource = new MainDbDataSource(mContext);
        ArrayList<AnalysisHistoryRecordDescriptor> tempList = dataSource.getResultsPageSorted(offset, filter, ordering);

        // A null result from the data source becomes an empty list, so getAnalysisHistoryList
        // returns non-null after any load.
        if (tempList == null){
            analysisHistoryList = new ArrayList<>();
        } else{
            analysisHistoryList = tempList;
        }
    }

    public void loadFilteredAnalysisHistoryRecordList(String filter_name, String filter_type, String filter_date_start, String filter_date_end) {

        MainDbDataSource dataSource = new MainDbDataSource(mContext);
        // Uses the stored offset, filter and ordering together with the four search arguments
        // passed in.
        ArrayList<AnalysisHistoryRecordDescriptor> tempList = dataSource.searchResults(offset, filter, ordering, filter_name, filter_type, filter_date_start, filter_date_end);

        if (tempList == null){
            analysisHistoryList = new ArrayList<>();
        } else{
            analysisHistoryList = tempList;
        }
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setOrdering(String ordering) {
        this.ordering = ordering;
    }

    public boolean updateAnalysisHistoryRecord(AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor){

        boolean retValue = true;

        if (!AppConstants.dbDisabled){
            MainDbDataSource dataSource = new MainDbDataSource(mContext);
            // Updates the row at AppConstants.lastRecordId, the id saved by the last successful
            // addAnalysisHistoryRecord; a result of zero or less counts as failure.
            long result = dataSource.updateExperimentResult(analysisHistoryRecordDescriptor, AppConstants.lastRecordId);
            if (result > 0 ){
                //everything ok
                FileLogger.debug(TAG, "Record updated correctly in db");
                retValue = true;

            } else {
                retValue = false;
            }
        }

        return retValue;
    }


    /**
     * Works like updateAnalysisHistoryRecord but updates the given recordId instead of
     * lastRecordId, so it does not depend on an earlier insert.
     */
    public boolean updateAnalysisHistoryRecordAfterCloudUpload(AnalysisHistoryRecordDescriptor analysisHistoryRecordDescriptor, long recordId){

        boolean retValue = true;

        if (!AppConstants.dbDisabled){
            MainDbDataSource dataSource = new MainDbDataSource(mContext);
            long result = dataSource.updateExperimentResult(analysisHistoryRecordDescriptor, recordId);
            if (result > 0 ){
                //everything ok
                FileLogger.debug(TAG, "Record updated correctly in db");
                retValue = true;

            } else {
                retValue = false;
            }
        }

        return retValue;
    }



}
