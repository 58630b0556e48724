/*
 * Holds the metadata attached to one analysis: an experiment name, a type id, a creation timestamp
 * kept as a string, a latitude/longitude pair and a user id. It is Serializable, so an instance
 * can be written out and restored as a whole, and it reaches the rest of the code through
 * AnalysisDescriptor.
 */
package com.calrerio.braneno.model;

import java.io.Serializable;

public class AnalysisAdditionalInfo implements Serializable {

    private static final long serialVersionUID = 6060210544600464481L;

    private String createdAt;
    private String experimentName;
    private int experimentTypeId;

    private double lat;
    private double lng;

    private long userId;

    {
        // The instance initializer runs before either constructor body, so the no-arg constructor
        // yields type id -1, coordinates 0.0 and null strings, while userId keeps Java's default
        // of 0.
        this.experimentTypeId = -1;
        this.createdAt = null;
        this.lat = 0;
        this.lng = 0;
        this.experimentName = null;
    }

    public AnalysisAdditionalInfo() {
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public int getExperimentTypeId() {
        return experimentTypeId;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public long getUserId() {
        return userId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }

    public void setExperimentTypeId(int experimentTypeId) {
        this.experimentTypeId = experimentTypeId;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * The parameter order differs from the field order: type id, timestamp, user id, lat, lng,
     * then name.
     */
    public AnalysisAdditionalInfo(int experimentTypeId, String createdAt, long userId, double lat, double lng, String experimentName) {
        this.experimentTypeId = experimentTypeId;
        this.createdAt = createdAt;
        this.userId = userId;
        this.lat = lat;
        this.lng = lng;
        this.experimentName = experimentName;
    }
}
