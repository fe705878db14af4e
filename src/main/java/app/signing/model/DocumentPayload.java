/*
 * Collects a timestamp, vendorData, rsaPublicKey and page hashes through setters and writes them,
 * with tsaResponse, as one JSON object whose "documentHash" is an array of page objects.
 */
package app.signing.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentPayload {

	private String timestamp;

	private String vendorData;

	private String tsaResponse;

	private String rsaPublicKey;

	private List<PageHash> pageHashes = new ArrayList<PageHash>();

	private JSONArray toDocumentHashArray() throws JSONException {
		JSONArray array = new JSONArray();
		int i = 0;
		for (PageHash page : pageHashes) {
			array.put(i, page.toJson());
			i++;
		}

		return array;
	}

	public String getRsaPublicKey() {
		return rsaPublicKey;
	}

	public void setRsaPublicKey(String rsaPublicKey) {
		this.rsaPublicKey = rsaPublicKey;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show up in toJson.
	 */
	public void setPageHashes(List<PageHash> pageHashes) {
		this.pageHashes = pageHashes;
	}

	/**
	 * In org.json, put with a null value removes the key, so string fields that were never set are
	 * left out of the output.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("timestamp", timestamp);
		json.put("documentHash", toDocumentHashArray());
		json.put("vendorData", vendorData);
		json.put("tsaResponse", tsaResponse);
		json.put("rsaPublicKey", rsaPublicKey);
		return json;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setVendorData(String vendorData) {
		this.vendorData = vendorData;
	}
}
