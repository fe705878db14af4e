/*
 * Holds one page's number and hash string, and converts them to and from JSON and an Android
 * Parcel.
 */
package app.signing.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PageHash implements Parcelable {

	private String pageHash;

	private int pageNumber;

	public PageHash() {
		super();
	}

	/**
	 * Reads the int before the string, matching the order in which writeToParcel writes them.
	 */
	public PageHash(Parcel in) {		
		pageNumber = in.readInt();
		pageHash = in.readString();
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("pageHash", pageHash);
		json.put("pageNumber", pageNumber);

		return json;
	}

	/**
	 * Both keys are required: getString and getInt throw JSONException when one is missing, so a
	 * page object without "pageNumber" fails the whole document parse.
	 */
	public void parseJson(JSONObject json) throws JSONException {
		pageHash = json.getString("pageHash");
		pageNumber = json.getInt("pageNumber");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(pageNumber);
		dest.writeString(pageHash);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public PageHash createFromParcel(Parcel in) {
			return new PageHash(in);
		}

		public PageHash[] newArray(int size) {
			return new PageHash[size];
		}
	};

}
