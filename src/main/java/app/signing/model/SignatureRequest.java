/*
 * Carries one signing request between Android components as a Parcelable: its signer, reason,
 * pages, certificate, content and result value. The three-argument constructor sets the identity
 * fields and the setters fill the rest. writeToParcel and the Parcel constructor must list fields
 * in the same order, because a Parcel holds no field names. clearSensitiveFields blanks
 * contentType, signatureValue and vendorData.
 */
package app.signing.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.sign.beans.SignatureDocument;
import app.sign.types.ActionType;
import app.sign.types.SignatureAlgorithm;
import app.signature.model.Coordinate;
import app.signature.model.SignatureParams;

public class SignatureRequest implements Parcelable {

	/**
	 * Starts as an empty list rather than null, so readTypedList in the Parcel constructor can
	 * fill it and getPages never returns null.
	 */
	private List<SignatureDocument> pages = new ArrayList<SignatureDocument>();

	private SignatureAlgorithm signatureAlgorithm;

	private String requestId;

	private ActionType certificate;

	private String contentType;

	private String signatureValue;

	private String signerId;

	private String reason;

	private SignatureParams timestamp;

	private Coordinate signatureInfo;

	private HashMap<String, String> metadata;

	private String vendorData;

	private String tsaUrl;

	private String extraInfo;

	private String label;

	private boolean deferred;

	private String callbackUrl;

	private boolean allowRetry;

	/**
	 * Every other field stays null or false, and pages stays empty, until a setter or the Parcel
	 * constructor sets it.
	 */
	public SignatureRequest(String requestId, String signerId, String reason) {
		this.requestId = requestId;
		this.signerId = signerId;
		this.reason = reason;
	}

	public SignatureRequest(Parcel in) {
		requestId = in.readString();
		certificate = in.readParcelable(ActionType.class.getClassLoader());
		contentType = in.readString();
		signatureValue = in.readString();
		signerId = in.readString();
		reason = in.readString();
		timestamp = in.readParcelable(SignatureParams.class.getClassLoader());
		signatureInfo = in.readParcelable(Coordinate.class.getClassLoader());
		in.readTypedList(pages, SignatureDocument.CREATOR);
		// The map comes back through Java serialization as a HashMap. The cast is unchecked, and a
		// null map written by writeSerializable reads back as null.
		metadata = (HashMap<String, String>) in.readSerializable();
		vendorData = in.readString();
		tsaUrl = in.readString();
		extraInfo = in.readString();
		label = in.readString();
		// Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel.
		deferred = in.readInt() == 1;
		callbackUrl = in.readString();
		allowRetry = in.readInt() == 1;
	}

	/**
	 * After this call, writeToParcel sends these three fields as null, and a receiver's getters
	 * return null for them.
	 */
	public void clearSensitiveFields() {
		contentType = null;
		signatureValue = null;
		vendorData = null;
	}

	public String getSignerId() {
		return signerId;
	}

	public String getReason() {
		return reason;
	}

	public List<SignatureDocument> getPages() {
		return pages;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getSignatureValue() {
		return signatureValue;
	}

	public ActionType getCertificate() {
		return certificate;
	}

	public Map<String, String> getMetadata() {
		return metadata;
	}

	public String getLabel() {
		return label;
	}

	public String getContentType() {
		return contentType;
	}

	public SignatureAlgorithm getAlgorithm() {
		return signatureAlgorithm;
	}

	public String getRequestId() {
		return requestId;
	}

	public boolean isDeferred() {
		return deferred;
	}

	/**
	 * Maps the four RSA constants to their Java Signature algorithm names, such as SHA256withRSA.
	 * Any other value, including null, gives null.
	 */
	public String toAlgorithmName(SignatureAlgorithm algorithm) {
		if (algorithm == SignatureAlgorithm.SHA1withRSA) {
			return "SHA1withRSA";
		} else if (algorithm == SignatureAlgorithm.SHA256withRSA) {
			return "SHA256withRSA";
		} else if (algorithm == SignatureAlgorithm.SHA384withRSA) {
			return "SHA384withRSA";
		} else if (algorithm == SignatureAlgorithm.SHA512withRSA) {
			return "SHA512withRSA";
		}
		return null;
	}

	public void setTimestamp(SignatureParams timestamp) {
		this.timestamp = timestamp;
	}

	public void setSignatureValue(String signatureValue) {
		this.signatureValue = signatureValue;
	}

	public void setVendorData(String vendorData) {
		this.vendorData = vendorData;
	}

	public void setCertificate(ActionType certificate) {
		this.certificate = certificate;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setAlgorithm(SignatureAlgorithm signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	/**
	 * The order here is the wire format. A new field must be added at the same position in the
	 * Parcel constructor, or every later read shifts.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(requestId);
		dest.writeParcelable(certificate, flags);
		dest.writeString(contentType);
		dest.writeString(signatureValue);
		dest.writeString(signerId);
		dest.writeString(reason);
		dest.writeParcelable(timestamp, flags);
		dest.writeParcelable(signatureInfo, flags);
		dest.writeTypedList(pages);
		dest.writeSerializable(metadata);
		dest.writeString(vendorData);
		dest.writeString(tsaUrl);
		dest.writeString(extraInfo);
		dest.writeString(label);
		dest.writeInt(deferred ? 1 : 0);
		dest.writeString(callbackUrl);
		dest.writeInt(allowRetry ? 1 : 0);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public SignatureRequest createFromParcel(Parcel in) {
			return new SignatureRequest(in);
		}

		public SignatureRequest[] newArray(int size) {
			return new SignatureRequest[size];
		}
	};

}
