/*
 * Wraps a JSON object so it can travel in a Parcel. writeToParcel stores it as compact JSON text,
 * and CREATOR parses that text back into a new object.
 */
package com.selvavia.util;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.tapestry5.json.JSONObject;

public class ParcelableJSONObject implements Parcelable {

	public static final Parcelable.Creator<ParcelableJSONObject> CREATOR = new Parcelable.Creator<ParcelableJSONObject>() {
		public ParcelableJSONObject createFromParcel(Parcel in) {
			// Reads the single string that writeToParcel wrote, so the two must keep the same
			// format and order.
			return new ParcelableJSONObject(new JSONObject(in.readString()));
		}

		public ParcelableJSONObject[] newArray(int size) {
			return new ParcelableJSONObject[size];
		}
	};

	private final JSONObject object;

	public ParcelableJSONObject(JSONObject object) {
		this.object = object;
	}

	public JSONObject get() {
		return object;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(object.toCompactString());
	}

}
