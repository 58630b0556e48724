/*
 * Wraps one String so it can serve as AnalysisOutputData and travel inside an Android Parcel.
 */
package app.analysis;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.AnalysisOutputData;

public class ParcelableString implements AnalysisOutputData, Parcelable {
	private String value;

	public ParcelableString(String value) {
		this.value = value;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes exactly one string, so the Parcel constructor must read that single field back.
		out.writeString(value);
	}
	
	/**
	 * Required by the Parcelable contract; it rebuilds instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR =
	        new Parcelable.Creator() {
	            public ParcelableString createFromParcel(Parcel in) {
	                return new ParcelableString(in);
	            }
	 
	            public ParcelableString[] newArray(int size) {
	                return new ParcelableString[size];
	            }
	};
	
	public ParcelableString(Parcel in) {
        this.value = in.readString();
    }

}
