/*
 * Holds a document's id, timestamp, rsaPublicKey, tsaResponse and page hashes, filled from JSON by
 * parseJson or rebuilt from an Android Parcel. The Parcel constructor and writeToParcel must
 * handle the same four strings in the same order, then the page list through PageHash.CREATOR.
 */
package app.signing.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentInfo implements Parcelable {

	private String timestamp;

	private String rsaPublicKey;

	private String tsaResponse;
	
	private String documentId;

	private List<PageHash> pageHashes = new ArrayList<PageHash>();

	public DocumentInfo() {
		super();
	}

	/**
	 * readTypedList appends into the already-created empty pageHashes list.
	 */
	public DocumentInfo(Parcel in) {
		timestamp = in.readString();
		rsaPublicKey = in.readString();
		tsaResponse = in.readString();
		documentId = in.readString();
		in.readTypedList(pageHashes, PageHash.CREATOR);
	}
	
	public String getDocumentId() {
		return documentId;
	}

	/**
	 * Only keys present in the JSON overwrite fields, so absent ones keep earlier values, while
	 * pageHashes is always cleared. For example, {"documentId":"7"} on a fresh object leaves the
	 * other strings null and no pages.
	 */
	public void parseJson(JSONObject json) throws JSONException {
		pageHashes.clear();

		if (json.has("documentId"))
			documentId = json.getString("documentId");
		if (json.has("timestamp"))
			timestamp = json.getString("timestamp");
		if (json.has("rsaPublicKey"))
			rsaPublicKey = json.getString("rsaPublicKey");
		if (json.has("tsaResponse"))
			tsaResponse = json.getString("tsaResponse");
		if (json.has("pageHash")) {
			// "pageHash" may be an array of page objects or a single object, and both forms end up
			// as list entries.
			if (json.get("pageHash") instanceof JSONArray) {
				JSONArray pages = (JSONArray) json.get("pageHash");
				for (int i = 0; i != pages.length(); i++) {
					JSONObject pageJson = (JSONObject) pages.get(i);
					PageHash page = new PageHash();
					page.parseJson(pageJson);
					pageHashes.add(page);
				}
			} else {
				PageHash page = new PageHash();
				page.parseJson((JSONObject) json.get("pageHash"));
				pageHashes.add(page);
			}
		}
	}

	public List<PageHash> getPageHashes() {
		return pageHashes;
	}

	public String getRsaPublicKey() {
		return rsaPublicKey;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getTimestamp() {
		return timestamp;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(timestamp);
		dest.writeString(rsaPublicKey);
		dest.writeString(tsaResponse);
		dest.writeString(documentId);
		dest.writeTypedList(pageHashes);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public DocumentInfo createFromParcel(Parcel in) {
			return new DocumentInfo(in);
		}

		public DocumentInfo[] newArray(int size) {
			return new DocumentInfo[size];
		}
	};

}
