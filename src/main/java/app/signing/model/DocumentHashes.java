/*
 * Turns the "documentHash" value of a JSON object into a list of DocumentInfo entries, whether
 * that value is an array of objects or one bare object, and exposes the list through getDocuments.
 */
package app.signing.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentHashes {
	
	private List<DocumentInfo> documents = new ArrayList<DocumentInfo>();

	public DocumentHashes() {
		super();
	}
	
	public List<DocumentInfo> getDocuments() {
		return documents;
	}

	public void parseJson(JSONObject json) throws JSONException {
		// Clearing first makes each call replace the list. A missing key then makes json.get throw
		// JSONException and leaves the list empty.
		documents.clear();
		
		 if (json.get("documentHash") instanceof JSONArray) {
			JSONArray docsArr = (JSONArray) json.get("documentHash");
			for (int i=0; i != docsArr.length(); i++) {
				JSONObject docJson = (JSONObject)docsArr.get(i);
				DocumentInfo doc = new DocumentInfo();
				doc.parseJson(docJson);
				documents.add(doc);
			}
		} else {
			DocumentInfo doc = new DocumentInfo();			
			doc.parseJson((JSONObject) json.get("documentHash"));			
			documents.add(doc);
		}
	}
}
