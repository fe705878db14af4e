/*
 * Client for a remote signing server that sends each operation as a list of name-value pairs,
 * mostly to the endpoint plus /remoteConnector and, for preparing a file, to a REST prepare path.
 * Authentication runs as a begin step with app credentials and an end step keyed by session ID.
 * Signing likewise has beginSign and endSign, with certificate, signature and hash requests in
 * between, all keyed by session and document IDs that the caller supplies. Every request goes
 * through the overridden get and post, which turn HTML pages or #error# markers in the reply into
 * NetworkException, so replies recognised as errors never reach callers. Results are raw strings,
 * maps built by parseResponse, or parsed JSON.
 */
package app.remote.signing;

import android.util.Pair;

import app.signature.model.PageStroke;
import app.signature.model.SignatureParams;
import app.signing.model.DocumentHashes;
import app.sign.beans.SignableFile;
import app.sign.beans.SignatureDocument;
import app.sign.types.ActionType;
import app.net.HttpApiClient;
import app.store.BitmapEncoder;

import com.talvivan.lib.bean.sign.SignaturePolicy;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.NetworkException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSignService extends HttpApiClient {

	/**
	 * Shared instance created lazily by getInstance; the constructor is protected, so subclasses
	 * can still be built.
	 */
	private static RemoteSignService instance = null;

	/**
	 * Value sent as op by getSessionInfo; it is protected and non-final, so a subclass can
	 * substitute another operation name.
	 */
	protected String requestHashKey = "requestHash";

	protected RemoteSignService() {
	}

	/**
	 * Returns one process-wide instance, creating it on the first call; later calls return the
	 * same object.
	 */
	public static RemoteSignService getInstance() {
		if (instance == null) {
			instance = new RemoteSignService();
		}
		return instance;
	}

	
	/**
	 * Delegates to the base client, then inspects the body; when it looks like an error,
	 * checkResponse always throws, so a returned string is never a recognised HTML page or #error#
	 * reply.
	 */
	@Override
	public String get(String url, String appKey, String appPass,
			List<Pair> keyValuePairs) throws NetworkException {
		String resp = super.get(url, appKey, appPass, keyValuePairs);
		if(isErrorResponse(resp)){
			checkResponse(resp);
		}
		return resp;
	}

	/**
	 * Realiza una llamada HTTP a la URL proporcionada incluyendo los parámetros de autenticación, así como los parámetros recibidos.
	 * Si la respuesta del servidor es un error se propaga la excepción con el error de forma encapsulada.
	 */
	@Override
	public String post(String url, String appKey, String appPass,
			List<Pair> keyValuePairs) throws NetworkException {
		String resp = super.post(url, appKey, appPass, keyValuePairs);

		// Same check as in get: whenever isErrorResponse is true, checkResponse throws, so the
		// return below is reached only for non-error bodies.
		if(isErrorResponse(resp)){
			checkResponse(resp);
		}

		return resp;
	}

	/**
	 * True when the first 1000 characters contain an <html tag or #error# followed by digits;
	 * neither check looks beyond that prefix.
	 */
	protected boolean isErrorResponse(String resp) {
		return isHtmlResponse(resp) || isErrorCodeResponse(resp);
	}

	/**
	 * Recibe una cadena de respuesta y la divide en un mapa clave-valor,
	 * utilizando el separador indicado
	 */
	public Map<String, String> parseResponse(String resp, String delimiter){
		Map<String, String> respMap = new HashMap<String, String>();
		if(resp==null || resp.isEmpty()){
			return respMap;
		}

		// The delimiter is a regular expression, which is why callers pass \\n for
		// newline-separated replies.
		String[] respValues = resp.split(delimiter);
		for (String respValue : respValues) {
			// All double quotes are stripped and each piece is split on colons; only pieces with
			// exactly one colon become entries, so a value with its own colon, such as a URL, is
			// dropped, and a repeated key keeps its last value. Example:
			// "sessionID":"ab12","state":"ok" split on commas gives {sessionID=ab12, state=ok}.
			String [] respValueSplitted = respValue.replaceAll("\"", "").split(":");
			if(respValueSplitted.length == 2){
				respMap.put(respValueSplitted[0], respValueSplitted[1]);
			}
		}
		return respMap;
	}

	/**
	 * Comienzo de la autenticacion. El autenticador inicia la autenticación y obtiene parámetros y con el identificador de sesión.
	 */
	public Map<String, String> beginAuthentication(String endpoint, String appKey, String appPass) throws NetworkException{

		// Credentials are sent both as form pairs and as arguments to post; the reply is parsed as
		// comma-separated key:value text.
		endpoint += "/remoteConnector";

		List<Pair> keyValuePairs = new ArrayList<Pair>();
		keyValuePairs.add(new Pair("start", Boolean.TRUE.toString()));
		keyValuePairs.add(new Pair("appKey", appKey));
		keyValuePairs.add(new Pair("appPass", appPass));
		keyValuePairs.add(new Pair("op", ActionType.auth.name()));
		keyValuePairs.add(new Pair("operationAction", "BEGIN_AUTHENTICATION_OPENID"));

		String resp = post(endpoint, appKey, appPass, keyValuePairs);

		return parseResponse(resp, ",");
	}


	/**
	 * Fin de la autenticación. El autenticador tiene el resultado de la autenticación se lo envía al sistema que autentica para que lo valide.
	 */
	public  Map<String,String>  endAuthentication(String endpoint, String sessionID) throws GenericException{

		endpoint += "/remoteConnector";

		List<Pair> keyValuePairs = new ArrayList<Pair>();
		keyValuePairs.add(new Pair("result","OK"));
		keyValuePairs.add(new Pair("sessionID",sessionID));
		keyValuePairs.add(new Pair("op", ActionType.auth.name()));
		keyValuePairs.add(new Pair("operationAction", "END_AUTHENTICATION_OPENID"));

		// The closing step sends no app credentials and uses GET; its reply is parsed line by line
		// rather than by commas.
		String resp = get(endpoint, null, null, keyValuePairs);

		return parseResponse(resp, "\\n");
	}

	/**
	 * Envia los datos de la firma
	 */
	public String sendSignatureData(String endpoint, String sessionID, String idDocument, ActionType action, SignatureParams signatureParams) throws GenericException{
		endpoint += "/remoteConnector";
		List<Pair> keyValuePairs = new ArrayList<Pair>();
		keyValuePairs.add(new Pair("sessionID",sessionID));
		keyValuePairs.add(new Pair("idDocuments",idDocument));
		keyValuePairs.add(new Pair("op", action.name()));

		// Without signatureParams, only the session, document and operation pairs are sent. With
		// them, the signature image is Base64-encoded and the biometric, location, sensor and
		// device fields are added, while the thumbnail and the stroke JSON are added only when
		// present.
		if(signatureParams != null){
			keyValuePairs.add(new Pair("firma", BitmapEncoder.bitmapToBase64(signatureParams.getSignatureImage())));
			keyValuePairs.add(new Pair("biometrica", signatureParams.getImageData()));

			if(signatureParams.getThumbnail() != null){
				keyValuePairs.add(new Pair("PDF_ANNOTATION_IMAGE", BitmapEncoder.bitmapToBase64(signatureParams.getThumbnail())));
			}

			if(signatureParams.getStrokes() != null){
				String strokes = PageStroke.toJson(signatureParams.getStrokes());
				keyValuePairs.add(new Pair("firmas", strokes));
			}

			keyValuePairs.add(new Pair("locationDictionary", signatureParams.getLocationDetails()));
			keyValuePairs.add(new Pair("locationData", signatureParams.getCoordinates()));
			keyValuePairs.add(new Pair("locationInfo", signatureParams.getAddress()));
			keyValuePairs.add(new Pair("pressureMaxValue", signatureParams.getSensorInfo()));
			keyValuePairs.add(new Pair("pressureMinValue", signatureParams.getNotes()));
			keyValuePairs.add(new Pair("pressureStylusInfo", signatureParams.getPenTypeName()));
			keyValuePairs.add(new Pair("deviceInfo", signatureParams.getDeviceModel()));
			keyValuePairs.add(new Pair("biometricSignatureTitle", signatureParams.getTimeStamp()));
		}

		// Returns the raw reply body, unparsed.
		return post(endpoint, null, null, keyValuePairs);

	}

	/**
	 * Prepara el fichero a firmar
	 */
	public String prepareSignature(String endpoint, String appKey, String appPass, SignatureDocument sigDoc,
			SignaturePolicy signPolicy) throws NetworkException {

		// Unlike the other calls, this one targets a REST prepare path rather than
		// /remoteConnector.
		endpoint += "/rest/services/ViafirmaAPI3/prepareSignWithPolicy";

		List<Pair> keyValuePairs = new ArrayList<Pair>();
		SignableFile signableFile = new SignableFile(sigDoc.getFileName(), sigDoc.getDataToSign(), sigDoc.getFileType());
		// The file content is Base64-encoded into docFile and then cleared from the SignableFile
		// before toJson, so param2 is serialized with no bytes set.
		String base64 = BitmapEncoder.bytesToBase64(signableFile.getBytes());
		signableFile.setBytes(null);
		keyValuePairs.add(new Pair("docFile",base64));
		keyValuePairs.add(new Pair("param1",signPolicy.toJson()));
		keyValuePairs.add(new Pair("param2",signableFile.toJson()));

		return post(endpoint, appKey, appPass, keyValuePairs);
	}


	/**
	 * Envia un certificado
	 */
	public String sendCertificate(String endpoint, String certificate, String sessionID, String idDocument, String algorithm) throws NetworkException {

		endpoint += "/remoteConnector";

		List<Pair> keyValuePairs = new ArrayList<Pair>();
		keyValuePairs.add(new Pair("sessionID",sessionID));
		keyValuePairs.add(new Pair("certificado",certificate));

		// Document ID and algorithm are optional and are left out when null; no op pair is sent in
		// this request.
		if(idDocument != null){
			keyValuePairs.add(new Pair("idDocuments",idDocument));
		}

		if(algorithm != null){
			keyValuePairs.add(new Pair("algorithm",algorithm));
		}

		return post(endpoint, null, null, keyValuePairs);
	}


	/**
	 * Envía los resultados de la firma
	 */
	public Map<String,String> endSign(String endpoint, String sessionID, String idDocument) throws NetworkException{

		endpoint += "/remoteConnector";

		List<Pair> keyValuePairs = new ArrayList<Pair>();
		// Declares the sign operation finished with result OK; the reply is parsed as
		// newline-separated key:value lines.
		keyValuePairs.add(new Pair("result","OK"));
		keyValuePairs.add(new Pair("sessionID",sessionID));
		keyValuePairs.add(new Pair("idDocuments",idDocument));
		keyValuePairs.add(new Pair("op", ActionType.sign.name()));
		keyValuePairs.add(new Pair("operationAction", "END_SIGN_OPENID"));
		String resp = post(endpoint, null, null, keyValuePairs);
		return parseResponse(resp, "\\n");
	}

	/**
	 * Envía una firma sin resultados
	 */
	public void sendSignature(String endpoint, String signature, String sessionID, String idDocument) throws NetworkException{

		endpoint += "/remoteConnector";

		List<Pair> keyValuePairs = new ArrayList<Pair>();
		keyValuePairs.add(new Pair("sessionID",sessionID));
		keyValuePairs.add(new Pair("idDocuments",idDocument));
		keyValuePairs.add(new Pair("signature", signature));
		// The reply is discarded, but an error reply still surfaces as NetworkException from post.
		post(endpoint, null, null, keyValuePairs);
	}

	/**
	 * Sends the certificate under the auth operation for the given session; the reply is
	 * discarded, and errors are still thrown by post.
	 */
	public void registerCertificate(String endpoint, String certificate, String sessionID) throws NetworkException{
		endpoint += "/remoteConnector";

		List<Pair> keyValuePairs = new ArrayList<Pair>();
		keyValuePairs.add(new Pair("sessionID",sessionID));
		keyValuePairs.add(new Pair("certificado",certificate));
		keyValuePairs.add(new Pair("op", ActionType.auth.name()));

		post(endpoint, null, null, keyValuePairs);
	}

	/**
	 * Opens a signing session with app credentials for one document. It sends the document ID
	 * under the singular key idDocument and sends no op pair; the algorithm is optional, and the
	 * reply is parsed as comma-separated key:value text.
	 */
	public Map<String,String> beginSign(String endpoint, String appKey, String appPass, String idDocument, String algorithm) throws NetworkException{

		endpoint += "/remoteConnector";

		List<Pair> keyValuePairs = new ArrayList<Pair>();
		keyValuePairs.add(new Pair("start", Boolean.TRUE.toString()));
		keyValuePairs.add(new Pair("appKey", appKey));
		keyValuePairs.add(new Pair("appPass", appPass));
		keyValuePairs.add(new Pair("idDocument", idDocument));
		keyValuePairs.add(new Pair("operationAction", "BEGIN_SIGN_OPENID"));
		if(algorithm != null){
			keyValuePairs.add(new Pair("signatureAlgorithm", algorithm));
		}

		String resp = post(endpoint,  appKey, appPass, keyValuePairs);

		return parseResponse(resp, ",");
	}

	/** Funciones para comprobar errores en las respuestas */
	protected boolean isHtmlResponse(String resp) {
		// Only the first 1000 characters are scanned, so an <html tag that appears later is not
		// detected.
		if(resp!= null && resp.length()>1000){
			resp = resp.substring(0, 1000);
		}

		// Matches an <html opening followed somewhere by a closing >, across line breaks, because
		// [\\S\\s] matches any character.
		Pattern pattern = Pattern.compile("[\\S\\s]*\\<html[\\S\\s]*\\>[\\S\\s]*");
		Matcher matcher = pattern.matcher(resp);

		return matcher.find();
	}

	/**
	 * HTML is checked first, so a page that also contains an #error# marker is reported through
	 * checkCodeError.
	 */
	protected boolean checkResponse(String resp) throws NetworkException{
		if(isHtmlResponse(resp)){
			return checkCodeError(resp);
		}else if(isErrorCodeResponse(resp)){
			return checkErrorTag(resp);
		}
		return false;
	}

	protected boolean checkCodeError(String html) throws NetworkException{
		String code = null;
		// When codError appears several times, the last occurrence wins.
		Pattern pattern = Pattern.compile("codError=([0-9]+)");
		Matcher matcher = pattern.matcher(html);
		while(matcher.find()){
			code = matcher.group(1);
		}

		String message = null;
		// The message runs from message= up to the first character outside the class, such as a
		// digit or &. For example, codError=401&message=Sesion caducada yields code 401 and
		// message Sesion caducada.
		pattern = Pattern.compile("message=([\\s\\.,A-z\u00C0-\u00FF]+)");
		matcher = pattern.matcher(html);
		while(matcher.find()){
			message = matcher.group(1);
		}

		// A code yields NetworkException with that code and message; otherwise the whole HTML body
		// is thrown with code 0. When reached from checkResponse, this method therefore always
		// throws.
		if(code != null){
			throw new NetworkException(Integer.parseInt(code), message);
		}else if(isHtmlResponse(html)){
			throw new NetworkException(0, html);
		}
		return false;
	}

	protected boolean isErrorCodeResponse(String resp) {
		if(resp!= null && resp.length()>1000){
			resp = resp.substring(0, 1000);
		}

		Pattern pattern = Pattern.compile("#error#([0-9]+)");
		Matcher matcher = pattern.matcher(resp);

		return matcher.find();
	}

	protected boolean checkErrorTag(String html) throws NetworkException{
		String code = null;
		// Takes the last #error# code in the whole body; for example, #error#12 followed by
		// #error#34 throws code 34 with message #error#34. From checkResponse a marker was already
		// found in the first 1000 characters, so this method always throws there.
		Pattern pattern = Pattern.compile("#error#([0-9]+)");
		Matcher matcher = pattern.matcher(html);
		while(matcher.find()){
			code = matcher.group(1);
		}

		if(code != null){
			throw new NetworkException(Integer.parseInt(code), "#error#"+code);
		}else if(isErrorCodeResponse(html)){
			throw new NetworkException(0, html);
		}
		return false;
	}

	public DocumentHashes getSessionInfo(String endpoint, String appKey, String appPass, String sessionId, String idDocument) throws NetworkException{
		endpoint += "/remoteConnector";

		List<Pair> keyValuePairs = new ArrayList<Pair>();
		keyValuePairs.add(new Pair("idDocuments",idDocument));
		keyValuePairs.add(new Pair("sessionID",sessionId));
		keyValuePairs.add(new Pair("op", requestHashKey));
		String resp = post(endpoint, appKey, appPass, keyValuePairs);

		DocumentHashes documents = new DocumentHashes();
		try {
			// The reply must be a JSON object that DocumentHashes fills itself from; a parse
			// failure is rethrown wrapped in NetworkException.
			JSONObject obj = new JSONObject(resp);
			documents.parseJson(obj);
		} catch (JSONException e) {
			throw new NetworkException(e);
		}

		return documents;
	}
}
