package app.sdk.signing.core.client;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.talvivan.lib.bean.sign.SignParameter;
import com.talvivan.lib.bean.sign.SignaturePolicy;
import com.talvivan.lib.bean.sign.TypeSign;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.NetworkException;

import lib.pdf.viewer.PdfBitmap;
import app.signature.DigitalizedJson;
import app.signature.SignatureManager;
import app.signature.model.PageStroke;
import app.signature.model.SignatureParams;
import app.signing.model.DocumentHashes;
import app.signing.model.DocumentInfo;
import app.signing.model.DocumentPayload;
import app.signing.model.SignatureRequest;
import app.sign.beans.SignatureDocument;
import app.signing.model.certificate.CertificateInfo;
import app.sign.types.ActionType;
import app.sign.types.SignatureAlgorithm;
import app.remote.signing.RemoteSignService;
import app.store.AesCipher;
import app.store.ObjectRegistry;
import app.store.RsaCipher;

import androidx.core.util.Pair;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;

public class SignatureClient {

	private static final String TAG = "a";

	private static SignatureClient instance;

	protected SignatureClient() {

	}

	public static SignatureClient getInstance() {
		if (instance == null) {
			instance = new SignatureClient();
		}
		return instance;
	}

	private String requestSignature(SignatureRequest request, String signature, String signValue, String bio) throws NetworkException {
		return RemoteSignService.getInstance().sendCertificate(request.getRequestId(), signature, request.getContentType(), signValue, bio);
	}

	private String encryptWithCertificate(SignatureRequest request, byte[] bitmapBytes) throws GenericException {
		try {
			DocumentHashes dhashes = getCertificate(request);
			ObjectRegistry.getInstance().registerAll(dhashes.getDocuments());
			DocumentPayload payload = new DocumentPayload();
			DocumentInfo info = ObjectRegistry.getInstance().find(request.getSignatureValue());
			payload.setTimestamp(info.getTimestamp());
			payload.setRsaPublicKey(info.getRsaPublicKey());
			payload.setPageHashes(info.getPageHashes());
			payload.setVendorData(new String(Base64.encodeBase64(bitmapBytes)));
			String pksum = payload.getRsaPublicKey();
			int st = pksum.indexOf("-----BEGIN CERTIFICATE-----");
			int e = pksum.indexOf("-----END CERTIFICATE-----");
			String certificateBody = pksum;
			if (st > 0 && e > 0) {
				certificateBody = pksum.substring(st + 27, e);
			}
			Certificate cert;
			try {
				byte[] decode = Base64.decodeBase64(certificateBody.getBytes());
				ByteArrayInputStream is = new ByteArrayInputStream(decode);
				cert = CertificateFactory.getInstance("X.509").generateCertificate(is);
			} catch (CertificateException e1) {
				// Fall back to parsing the whole text as it was received
				ByteArrayInputStream is = new ByteArrayInputStream(pksum.getBytes());
				cert = CertificateFactory.getInstance("X.509").generateCertificate(is);
			}
			// Encrypt the payload with the certificate's public key and encode it
			byte[] output = RsaCipher.getInstance().encryptString(payload.toJson().toString(), (RSAPublicKey) cert.getPublicKey()).getBytes();
			byte[] encodedBytes = Base64.encodeBase64(output);
			return new String(encodedBytes);
		} catch (Exception e) {
			throw new GenericException(ErrorCode.ERROR_WITH_CERTIFICATE, e);
		}
	}

	/**
	 * Prepares each document on the platform.
	 *
	 * @return the ids of the prepared documents, separated by ';'.
	 */
	private String signDocuments(String ROOTHost, String applicationID,
			String requestId, List<SignatureDocument> documentList,
			SignatureAlgorithm algorithm, Map<? extends String, ? extends String> params)
			throws GenericException {

		String idDocuments = null;

		for (SignatureDocument document : documentList) {
			SignaturePolicy policy = document.getPolicy();
			if(policy == null) {
				policy = new SignaturePolicy();
			}
			if(policy.getTypeFormat() == null) {
				if(document.getTypeFormat() == null) {
					throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(), "Wrong parameters. You need to define at least a TypeFormatSign");
				} else {
					policy.setTypeFormat(document.getTypeFormat());
				}
			}
			if(policy.getTypeSign() == null) {
				policy.setTypeSign(TypeSign.ENVELOPED);
			}
			if(algorithm != null) {
				policy.addParameter("SIGNATURE_ALGORITHM", algorithm.name());
			}
			if(params != null) {
				policy.getParameters().putAll(params);
			}
			String vftSession = RemoteSignService.getInstance().prepareSignature(ROOTHost, applicationID, requestId, document, policy);
			idDocuments = idDocuments == null ? vftSession : idDocuments + ";" + vftSession;
		}
		return idDocuments;
	}


	private String signBiometric(String ROOTHost, String applicationID,
			String requestId, List<SignatureDocument> documentList,
			 Map<? extends String, ? extends String> params)
			throws GenericException {

		String idDocuments = null;

		for (SignatureDocument document : documentList) {
			SignaturePolicy policy = document.getPolicy();
			if(policy == null) {
				policy = new SignaturePolicy();
			}
			if(policy.getTypeFormat() == null) {
				if(document.getTypeFormat() == null) {
					throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(), "Wrong parameters. You need to define at least a TypeFormatSign");
				} else {
					policy.setTypeFormat(document.getTypeFormat());
				}
			}
			if(policy.getTypeSign() == null) {
				policy.setTypeSign(TypeSign.ATTACHED);
			}
			SignParameter[] needed = {SignParameter.DIGITALIZED_SIGN_BIOMETRIC_ALIAS, SignParameter.DIGITALIZED_SIGN_BIOMETRIC_PASS, SignParameter.DIGITALIZED_SIGN_BIOMETRIC_CRYPTO_PEM,
									  SignParameter.DIGITALIZED_SIGN_ALIAS, SignParameter.DIGITALIZED_SIGN_PASS, SignParameter.DIGITALIZED_SIGN_HELP_TEXT};
			if(params == null || params.isEmpty()) {
				throw new GenericException("Missing parameters for digitalized/biometric signature: " + Arrays.toString(needed));
			} else {
				for (SignParameter s : needed) {
					if (params.get(s.getKey()) == null) {
						throw new GenericException("Missing required parameter for digitalized/biometric signature: " + s.getKey());
					}
				}
			}
			policy.getParameters().putAll(params);
			String vftSession = RemoteSignService.getInstance().prepareSignature(ROOTHost, applicationID, requestId, document, policy);
			idDocuments = idDocuments == null ? vftSession : idDocuments + ";" + vftSession;
		}
		return idDocuments;
	}

	private String buildQueryString(Map<String, String> canvasUserData) {
		String p = "";
		if(canvasUserData != null) {
			for (String k : canvasUserData.keySet()) {
				p = p + "&" + k + "=" + canvasUserData.get(k);
			}
		}
		return p;
	}

	private String encryptWithStaticKey(byte[] bitmapBytes) throws GenericException {
		try {
			String encryptionKey = "PLACEHOLDER_KEY_", iv = "0101010101010101";
			byte[] encrypted = AesCipher.encrypt(encryptionKey, iv, bitmapBytes);
			byte[] encodedBytes = Base64.encodeBase64(encrypted);
			return new String(encodedBytes);
		} catch (Exception e) {
			throw new GenericException("Error encrypting biometric data." + e.getMessage());
		}
	}

	private Pair<String, String> prepareBiometricSignature(SignatureRequest request, List<SignatureDocument> docs, Map<? extends String, ? extends String> params) throws GenericException {
		checkCredentials(request);
		String idDocuments = signBiometric(request.getRequestId(), request.getSignerId(), request.getReason(), docs, params);
		if (idDocuments == null) {
			throw new NetworkException(0, "idDocuments == null");
		} else {
			request.setSignatureValue(idDocuments);
		}
		String sessionId = createSignSession(request);
		request.setContentType(sessionId);
		return new Pair<>(sessionId, idDocuments);
	}

	public static String performSignature(Context context, SignatureRequest request, SignatureParams params) throws GenericException {
		ActionType expected = ActionType.pen;
		if(request.getCertificate() != expected && request.getCertificate() != ActionType.biometric) {
			Log.w(TAG, "Operation mode is not correct: \"" +
					request.getCertificate() + "\". Operation mode \"" + expected + "\" instead.");
		}
		if(request.getSignatureValue() != null && request.getContentType() == null) {
			// The documents are already prepared, only a sign session is needed.
			getInstance().createSignSession(request);
		} else if(request.getSignatureValue() == null && request.getContentType() == null) {
			// Neither documents nor sign session: check the parameters and prepare the documents.
			SignParameter[] needed = {SignParameter.DIGITALIZED_SIGN_ALIAS, SignParameter.DIGITALIZED_SIGN_PASS, SignParameter.DIGITALIZED_SIGN_BIOMETRIC_CRYPTO_PEM, SignParameter.DIGITALIZED_SIGN_HELP_TEXT,
					SignParameter.DIGITALIZED_SIGN_BIOMETRIC_ALIAS, SignParameter.DIGITALIZED_SIGN_BIOMETRIC_PASS};
			for (SignParameter s : needed) {
				if (request.getMetadata() == null ||
						request.getMetadata().get(s.getKey()) == null) {
					throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(),
							"Missing parameter \"" + s.name() +
							"\" on PolicyParameters inside TalvivanParams.");
				}
			}
			getInstance().prepareSignature(request, request.getPages(), request.getMetadata());
		}
		/**
		 * Encrypt and upload the biometric data.
		 */
		getInstance().finishDigitalizedSignature(context,request, params);
		String sign = null;
		if (!request.isDeferred() || request.getLabel() != null) {
			Map<String, String> result = getInstance().getSignResult(request);
			sign = result.get("idSign");
			/**
			 * The vendor data is now the signature id.
			 */
			request.setVendorData(sign);
		}
		return sign;
	}

	private Pair<String, String> signFiles(SignatureRequest request, List<SignatureDocument> docs,
												 Map<? extends String, ? extends String> params) throws GenericException {
		checkCredentials(request);
		String idDocuments = signDocuments(request.getRequestId(), request.getSignerId(), request.getReason(),
				docs, request.getAlgorithm(), params);
		if (idDocuments == null) {
			throw new NetworkException(0, "idDocuments == null");
		} else {
			request.setSignatureValue(idDocuments);
		}
		String sessionId = createSignSession(request);
		return new Pair<>(sessionId, idDocuments);
	}

	private String requestSessionId(SignatureRequest request) throws GenericException {
		checkCredentials(request);
		Map<String, String> result = RemoteSignService.getInstance().beginAuthentication(request.getRequestId(), request.getSignerId(), request.getReason());
		String sessionId = result.get("sessionID");
		if (sessionId == null) {
			throw new NetworkException(0, "sessionId == null");
		} else {
			request.setContentType(sessionId);
		}
		return sessionId;
	}

	private boolean checkCredentials(SignatureRequest request) throws GenericException {
		if(request.getRequestId() == null) {
			throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(),
					"Talvivan url == null. Set the url of talvivan platform.");
		}
		if(request.getReason() == null) {
			throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(),
					"Api pass == null. Credentials needed.");
		}
		if(request.getSignerId() == null) {
			throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(),
					"Api key == null. Credentials needed.");
		}
		return true;
	}

	/**
	 * Prepare for a signature request.
	 *
	 * @param request: The request holding the platform address and the credentials.
	 *
	 * @param documents: The document collection that you want to prepare for the signature.
	 *
	 * @param params: Optional parameters.
	 *
	 * @throws GenericException If document collection is empty or the preparation fails.
	 *
	 * @return The sign session id and the ids of the prepared documents, separated by a semicolon. (;)
	 */
	public Pair<String, String> prepareSignature(SignatureRequest request, List<SignatureDocument> documents,
												 Map<? extends String, ? extends String> params) throws GenericException {
		if (documents == null || documents.isEmpty()) {
			throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(), "The document list is null or empty. You need to define the documents itself in order to prepare the signature");
		}
		if(request.getCertificate() != null &&
				(request.getCertificate() == ActionType.pen || request.getCertificate() == ActionType.biometric)) {
			return prepareBiometricSignature(request, documents, params);
		}
		return signFiles(request, documents, params);
	}

	/**
	 * Fill the digitalized parameters with canvas data.
	 */
	public SignatureParams fillBiometricData(Context context, SignatureParams digitalizedParams,
												  SignatureManager canvasManager, Collection<PdfBitmap> pdfBitmapList) {
		if(context != null && digitalizedParams.getThumbnail() == null) {
			Log.w(TAG, "LocationData == null. Needed to retrieve the location data.");
			digitalizedParams.fetchLastLocation(context);
		} else if(context == null && digitalizedParams.getThumbnail() == null) {
			Log.w(TAG, "LocationData == null. Context is also null, so it cannot be retrieved.");
		}
		if(canvasManager != null) {
			if(digitalizedParams.getSignatureImage() == null) {
				digitalizedParams.setSignatureImage(canvasManager.getBitmap());
			} else {
				Log.w(TAG, "SignImage already defined. Skipping method.");
			}
			if(digitalizedParams.getSensorInfo() == null) {
				digitalizedParams.setSensorInfo("" + canvasManager.getMaxPressure());
			} else {
				Log.w(TAG, "PressureMaxValue already defined. Skipping method.");
			}
			if(digitalizedParams.getNotes() == null) {
				digitalizedParams.setNotes("" + canvasManager.getMinPressure());
			} else {
				Log.w(TAG, "PressureMinValue already defined. Skipping method.");
			}
		} else if(canvasManager == null && digitalizedParams.getSignatureImage() == null) {
			Log.w(TAG, "CanvasManager is null. The sign image is also null. " +
					"The signature process can't be completed.");
		}
		if(pdfBitmapList != null && !pdfBitmapList.isEmpty()) {
			if(digitalizedParams.getStrokes() == null || digitalizedParams.getStrokes().isEmpty()) {
				// Group the points by page.
				HashMap<Integer, PageStroke> mapBitmaps = new HashMap<>();
				for (PdfBitmap b : pdfBitmapList) {
					PageStroke list = mapBitmaps.get(b.getPage());
					if (list == null) {
						list = new PageStroke(b.getPage());
					}
					list.getPoints().add(new Point(b.getX(), b.getY()));
					mapBitmaps.put(b.getPage(), list);
				}
				digitalizedParams.setStrokes(new ArrayList<>(mapBitmaps.values()));
			} else {
				Log.w(TAG, "DigitalizedParams positions already defined. Skipping method.");
			}
		} else {
			Log.w(TAG, "PdfBitmapList is empty or null");
		}

		if(digitalizedParams.getTimeStamp() == null) {
			Log.w(TAG, "Title == null. Added default title.");
			digitalizedParams.setTimeStamp("Biometric signature");
		}
		return digitalizedParams;
	}

	// -------------------------------------------------------------------------------

	public String authenticate(Context context, SignatureRequest request, CertificateInfo certificate, String pin) throws GenericException {
		request.setCertificate(ActionType.auth);
		String signature = certificate.getSigner().getCertificate(context, certificate, pin);

		if(request.getContentType() == null) {
			request.setContentType(getInstance().requestSessionId(request));
		}
		/**
		 * Send certificate data.
		 */
		getInstance().sendCanvasData(request, signature);

		if(request.isDeferred() && request.getLabel() == null) {
			return null;
		}
		Map<String, String> canvasUserData = getInstance().getUserData(request);
		/**
		 * Retrieve user info and fill certificate fields.
		 */
		certificate.setSerialNumber(canvasUserData.get("surname"));
		certificate.setTitle(canvasUserData.get("title"));
		certificate.setThumbprint(canvasUserData.get("numberUserId"));
		certificate.setOwner(canvasUserData.get("email"));
		certificate.setSubject(canvasUserData.get("name"));
		certificate.setFullName(certificate.getSubject() + " " + certificate.getSerialNumber());
		certificate.setCa(canvasUserData.get("ca"));
		certificate.setType(canvasUserData.get("type"));
		certificate.setCaShort(canvasUserData.get("caShort"));
		return getInstance().buildQueryString(canvasUserData);
	}

	// -------------------------------------------------------------------------------

	public Map<String, String> getUserData(SignatureRequest request) throws GenericException {
		return RemoteSignService.getInstance().endAuthentication(request.getRequestId(),
				request.getContentType());
	}

	/**
	 * Encrypts the biometric data and sends it with the signature parameters.
	 */
	public void finishDigitalizedSignature(Context context, SignatureRequest request, SignatureParams params) throws GenericException {
		String jsonBiometricData;
		if(params.getImageData() == null) {
			if(SignatureManager.getInstance() == null ||
					SignatureManager.getInstance().getHelpText() == null ||
					SignatureManager.getInstance().getSettings() == null) {
				throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(),
						"The CanvasManager view is no longer available. Unable to finish " +
								"digitalized signature. Try setting the biometricData of the DigitalizedParams.");
			}
			jsonBiometricData = DigitalizedJson.buildJson(context,
					SignatureManager.getInstance().getHelpText(), SignatureManager.getInstance().getSettings());
		} else {
			/**
			 * The biometric data was already provided.
			 */
			jsonBiometricData = params.getImageData();
		}
		byte[] biometricBytes = jsonBiometricData.getBytes();
		String encryptedBiometricData;
		if(request.getCertificate() == ActionType.biometric) {
			/**
			 * Biometric mode: encrypt with the certificate received for the session.
			 */
			encryptedBiometricData = encryptWithCertificate(request, biometricBytes);
		} else {
			/**
			 * In this case, encrypt the biometric data with AES.
			 */
			encryptedBiometricData = encryptWithStaticKey(biometricBytes);
		}
		params.setImageData(encryptedBiometricData);

		request.setTimestamp(params);
		/**
		 * Last step, send the canvas user data;
		 */
		RemoteSignService.getInstance().sendSignatureData(
				request.getRequestId(), request.getContentType(), request.getSignatureValue(),
				request.getCertificate(), params);
	}


	// -------------------------------------------------------------------------------

	public void setTrustManager(X509TrustManager trustManager) {
		RemoteSignService.getInstance().setTrustManager(trustManager);
	}


	/**
	 * Perform the signature with the selected certificate.
	 *
	 * @param context Application's context.
	 * @param request Wrapper class for all the parameters to make the signature.
	 * @param certificate Selected certificate from certificate list.
	 * @param signature Secret used to unlock the selected certificate.
	 *
	 * @return The id of the signature.
	 *
	 * @throws GenericException When something went wrong during doing the signature.
	 */
	public String sign(Context context, SignatureRequest request, CertificateInfo certificate, String signature) throws GenericException {
		request.setCertificate(ActionType.sign);
		/**
		 * The documents are already prepared, only a sign session is needed.
		 */
		if(request.getSignatureValue() != null && request.getContentType() == null) {
			getInstance().createSignSession(request);
		/**
		 * Neither documents nor sign session: prepare the documents first.
		 */
		} else if(request.getSignatureValue() == null && request.getContentType() == null) {
			getInstance().prepareSignature(request, request.getPages(), request.getMetadata());
		}
		/**
		 * Sign each prepared document with the certificate and upload the result.
		 */
		getInstance().uploadDocuments(context, request, certificate, signature);
		String sign = null;
		if (!request.isDeferred() || request.getLabel() != null) {
			sign = getInstance().getSignResult(request).get("idSign");
			/**
			 * The vendor data is now the signature id.
			 */
			request.setVendorData(sign);
		}
		return sign;
	}



	/**
	 * Retrieves the signing result.
	 *
	 * @param request Wrapper class for all the parameters to make the signature.
	 *
	 * @return The signature parameters.
	 *
	 * @throws GenericException When can not retrieve the data for the signature.
	 */
	public Map<String, String> getSignResult(SignatureRequest request) throws GenericException {
		return RemoteSignService.getInstance().endSign(
				request.getRequestId(), request.getContentType(), request.getSignatureValue());
	}


	/**
	 * Registers the certificate data for the current session.
	 *
	 * @param request Parameter for doing the signature.
	 * @param certificateBase64 Certificate data to send to the platform.
	 */
	public void sendCanvasData(SignatureRequest request, String certificateBase64) throws NetworkException {
		RemoteSignService.getInstance().registerCertificate(request.getRequestId(),
				certificateBase64, request.getContentType());
	}


	/**
	 * Requests the data to sign for each prepared document, signs it with the certificate
	 * and uploads the signature.
	 *
	 * @param request Wrapper class for all the parameters to make the signature.
	 * @param certificate Selected certificate from certificate list.
	 * @param signature Secret used to unlock the selected certificate.
	 *
	 * @throws GenericException In case something goes wrong. The exception will have further details.
	 */
	private void uploadDocuments(Context context, SignatureRequest request, CertificateInfo certificate, String signature) throws GenericException {
		String certificateData = certificate.getSigner().getCertificate(context, certificate, signature);
		if(request.getSignatureValue() != null) {
			for (String documentId : request.getSignatureValue().split(";")) {
				String algorithmName = null;
				byte[] dataToSign = Base64.decodeBase64(requestSignature(request, certificateData, documentId, null).getBytes());
				if(request.getAlgorithm() != null) {
					algorithmName = request.getAlgorithm().name();
				}
				byte[] signedData = certificate.getSigner().signData(context, certificate, signature, dataToSign, algorithmName);
				String encodedSignature = new String(Base64.encodeBase64(signedData));
				RemoteSignService.getInstance().sendSignature(request.getRequestId(), encodedSignature,
						request.getContentType(), documentId);
			}
		}
	}


	// -------------------------------------------------------------------------------

	/**
	 * Retrieves the document data of the current sign session.
	 *
	 * @param request Wrapper class for all the parameters to make the signature.
	 *
	 * @return The document data of the session.
	 */
	public DocumentHashes getCertificate(SignatureRequest request) throws GenericException {
		checkCredentials(request);
		return RemoteSignService.getInstance().getSessionInfo(
				request.getRequestId(), request.getSignerId(), request.getReason(),
				request.getContentType(), request.getSignatureValue());
	}

	/**
	 * Create a session for signing the prepared documents.
	 * @return The generated session id.
	 */
	public String createSignSession(SignatureRequest request) throws GenericException {
		checkCredentials(request);
		if(request.getSignatureValue() == null || request.getSignatureValue().isEmpty()) {
			throw new GenericException(ErrorCode.ERROR_WRONG_PARAMETERS.getCode(), "The document list and the idDocuments is empty. You need to define either the idDocuments or the documents itself in order to prepare the signature");
		}
		String algorithm = request.toAlgorithmName(request.getAlgorithm());
		Map<String, String> result = RemoteSignService.getInstance().beginSign(request.getRequestId(),
				request.getSignerId(), request.getReason(), request.getSignatureValue(), algorithm);
		String sessionId = result.get("sessionID");
		if (sessionId == null) {
			throw new NetworkException(0, "sessionId == null");
		} else {
			request.setContentType(sessionId);
		}
		return sessionId;
	}

}
