/*
 * Wraps an insertion-ordered map from result names to values, so results come back in the order
 * they were added.
 */
package com.calrerio.braneno.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class AnalysisResultData implements Serializable {
    private static final long serialVersionUID = -7060210544600464481L;

    private LinkedHashMap<String,Object> dataMap = null;  //Esempio: <"SO2 libera", "0.58">


    public AnalysisResultData(LinkedHashMap<String,Object> dataMap){
        this.dataMap = dataMap;
    }
    public AnalysisResultData(){
        dataMap = new LinkedHashMap<>();
    }

    /**
     * Returns the value stored before under that name, or null. Adding a name again replaces its
     * value but keeps its first position.
     */
    public Object addDataToMap(String resultName, Object value) {
        return this.dataMap.put(resultName, value);
    }

    public LinkedHashMap<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(LinkedHashMap<String, Object> dataMap) {
        this.dataMap = dataMap;
    }
}
