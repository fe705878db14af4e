/*
 * Wraps the inbox REST service for the app. Each request method builds an InboxApi service, fills
 * a payload, runs the call synchronously and returns the decoded body. Calls made for a signed-in
 * user build the service with the token held in AppPreferences; login, registration and lookups
 * such as config, timezones and languages go without one. A non-2xx reply is turned into an error
 * object by parseServerError and thrown as a ServerException, and an IOException is logged and
 * rethrown as a NetworkException. Login and registration store the returned token through
 * saveToken, so later token-bearing calls pick it up. cosign, signFortress, signPlatform,
 * signWithOtpSms and the newer approval path also attach device data and the public IP from
 * fetchPublicIp.
 */
package com.talvivan.inbox.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talvivan.inbox.model.dto.CertificateList;
import com.talvivan.inbox.model.CosignCertificate;
import com.talvivan.inbox.model.InboxDetail;
import com.talvivan.inbox.model.InboxFilter;
import com.talvivan.inbox.model.OperationCode;
import com.talvivan.inbox.model.SignRequest;
import com.talvivan.inbox.model.SignatureRequest;
import com.talvivan.inbox.model.TemporalRequest;
import com.talvivan.inbox.model.Timezone;
import com.talvivan.inbox.model.UrlResponse;
import com.talvivan.inbox.model.payload.AuthorizationBody;
import com.talvivan.inbox.model.payload.AuthorizationRequestBody;
import com.talvivan.inbox.model.payload.DeviceRequestBody;
import com.talvivan.inbox.model.payload.EntityRequestsBody;
import com.talvivan.inbox.model.payload.LoginBody;
import com.talvivan.inbox.model.payload.PushTokenBody;
import com.talvivan.inbox.model.payload.RejectBody;
import com.talvivan.inbox.model.payload.RequestBody;
import com.talvivan.inbox.model.payload.RequestRef;
import com.talvivan.inbox.model.payload.RequestsPayload;
import com.talvivan.inbox.model.payload.ReturnBody;
import com.talvivan.inbox.model.payload.ReturnUrlBody;
import com.talvivan.inbox.model.payload.SignBody;
import com.talvivan.inbox.model.payload.SignInfoBody;
import com.talvivan.inbox.model.payload.SignaturesBody;
import com.talvivan.inbox.model.payload.UserRegistration;
import com.talvivan.inbox.model.payload.UserRequestsBody;
import com.talvivan.inbox.model.enums.SignatureMethod;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.network.exceptions.ServerException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.InboxHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Keeps no service between calls: every request method creates a fresh InboxApi service. A token
 * stored by a login is therefore read again on the very next call. Because execute blocks, every
 * request method, and fetchPublicIp, must run off the Android main thread.
 */
public class InboxApiClient {


    /**
     * Cached server URL. It is filled lazily by getServerUrl and reset to null by clearSession,
     * which forces the next read to go back to AppPreferences.
     */
    private String baseUrl = null;

    /**
     * The single shared client, created on the first getInstance call.
     */
    private static InboxApiClient instance;


    /**
     * Registers a push token for the user, tagged with the fixed provider string "FIREBASE". Needs
     * a stored session token, because the service is built with it.
     */
    public ResponseBody sendFirebaseToken(Context context, String username, String token) throws NetworkException{
        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));
        PushTokenBody payload = new PushTokenBody(username, token, "FIREBASE");

        try {
            // clone gives a fresh copy of the request, since a Retrofit Call can be executed only
            // once. execute then blocks until the reply arrives or an IOException ends it.
            Response<ResponseBody> response = service.registerPush(payload).clone().execute();

            // Any status outside 200–299 lands here. parseServerError reads the error body into
            // the exception. It can also throw a NetworkException itself when that body decodes to
            // nothing.
            if(!response.isSuccessful()){
                throw new ServerException(parseServerError(response));
            }
            // The raw body is handed back unread. What is done with it, including closing it, is
            // left to the caller.
            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }

    /**
     * Unregisters a push token through removePush, and only the token is sent.
     */
    public ResponseBody removePushToken(Context context, String token) throws NetworkException {
        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            // Built with the one-argument PushTokenBody constructor, so no username or provider
            // string goes with it, unlike sendFirebaseToken.
            Response<ResponseBody> response = service.removePush(new PushTokenBody(token)).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();

        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Creates an account without a session token. On success it keeps the token the server
     * returns, so the new user is signed in.
     */
    public com.talvivan.inbox.model.dto.UserInfo registerUser(Context context, UserRegistration toRegister) throws NetworkException {

        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);

        try {
            Response<com.talvivan.inbox.model.dto.UserInfo> response = service.createUser(toRegister).clone().execute();

            if(!response.isSuccessful()){
                throw new ServerException(parseServerError(response));
            }


            // Retrofit gives a null body only when the reply has no content. saveToken reads the
            // token from this object without a null check, so an empty success reply would fail
            // there.
            com.talvivan.inbox.model.dto.UserInfo info = response.body();

            // Storing the token before returning lets the next token-bearing call use the new
            // session at once.
            saveToken(context, info);
            return info;

        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }


    /**
     * Password-and-PIN login on the legacy endpoint. Like the other logins, it stores the returned
     * token.
     */
    @Deprecated
    public com.talvivan.inbox.model.dto.UserInfo loginFortressLegacy(Context context, String password, String pin) throws NetworkException {

        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);

        try {
            // Credentials.ofPassword packs the password and PIN into the login payload.
            Response<com.talvivan.inbox.model.dto.UserInfo> response = service.loginFortressLegacy(com.talvivan.inbox.model.payload.Credentials.ofPassword(password, pin)).clone().execute();

            if(!response.isSuccessful()){
                throw new ServerException(parseServerError(response));
            }

            com.talvivan.inbox.model.dto.UserInfo info = response.body();
            saveToken(context, info);
            return info;

        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Logs in by the formatted user id alone. It is sent as a call argument rather than as a body,
     * and the returned token is stored.
     */
    public com.talvivan.inbox.model.dto.UserInfo loginByNumberUserId(Context context, String formattedId) throws NetworkException {
        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);

        try {
            Response<com.talvivan.inbox.model.dto.UserInfo> response = service.loginByNumberUserId(formattedId).clone().execute();

            if(!response.isSuccessful()){
                throw new ServerException(parseServerError(response));
            }

            com.talvivan.inbox.model.dto.UserInfo info = response.body();
            saveToken(context, info);
            return info;

        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Exchanges a code for a session through loginFortressByCode and stores the token that comes
     * back.
     */
    public com.talvivan.inbox.model.dto.UserInfo loginWithToken(Context context, String token) throws NetworkException {
        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);

        try {
            Response<com.talvivan.inbox.model.dto.UserInfo> response = service.loginFortressByCode(token).clone().execute();

            if(!response.isSuccessful()){
                throw new ServerException(parseServerError(response));
            }

            com.talvivan.inbox.model.dto.UserInfo info = response.body();
            saveToken(context, info);
            return info;

        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Logs in with the formatted id and code, wrapped by Credentials.ofFortress. The resulting
     * session token is stored the same way as the other logins.
     */
    public com.talvivan.inbox.model.dto.UserInfo loginFortress(Context context, String formattedId, String code) throws NetworkException {

        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);

        try {
            Response<com.talvivan.inbox.model.dto.UserInfo> response = service.login(com.talvivan.inbox.model.payload.Credentials.ofFortress(formattedId, code)).clone().execute();

            if(!response.isSuccessful()){
                throw new ServerException(parseServerError(response));
            }

            com.talvivan.inbox.model.dto.UserInfo info = response.body();
            saveToken(context, info);
            return info;

        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Fetches a login URL for the given code without a session token.
     */
    @Deprecated
    public UrlResponse getFortressLoginUrlById(Context context, String code) throws NetworkException{
        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);

        try {
            Response<UrlResponse> response = service.getFortressLoginUrlById(code).clone().execute();

            if(!response.isSuccessful()){
                throw new ServerException(parseServerError(response));
            }

            return response.body();

        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }


    /**
     * Fetches the login URL without any argument or session token.
     */
    public UrlResponse getFortressLoginUrl(Context context) throws NetworkException {
        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);
        try {
            Response<UrlResponse> response = service.getFortressLoginUrl().clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }


    /**
     * Sends an already encoded signature for the listed requests on the legacy endpoint, with the
     * session token.
     */
    @Deprecated
    public ResponseBody signFortressLegacy(final Context context, long userId, List<Long> requestIds, String signEncoded) throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            // Carries only the user id, request ids and encoded signature. No device data or IP
            // goes with it.
            AuthorizationRequestBody payload = new AuthorizationRequestBody(userId, requestIds, signEncoded);
            Response<ResponseBody> response = service.signFortressLegacy(payload).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }
            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }


    /**
     * Asks the legacy endpoint for temporary requests to sign. The user id is passed twice, as a
     * call argument and inside the UserRequestsBody.
     */
    @Deprecated
    public List<TemporalRequest> preSignUserRequestsLegacy(Context context, long userId, List<Long> notificationIds) throws NetworkException {
        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));
        try {
            UserRequestsBody payload = new UserRequestsBody(userId, notificationIds);
            Response<List<TemporalRequest>> response = service.preSignUserRequestsLegacy(userId, payload).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }


    /**
     * Same as preSignUserRequestsLegacy, but through the approval endpoint.
     */
    @Deprecated
    public List<TemporalRequest> preDigitalizedSignUserRequests(Context context, long userId, List<Long> notificationIds) throws NetworkException {
        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));
        try {
            UserRequestsBody payload = new UserRequestsBody(userId, notificationIds);
            Response<List<TemporalRequest>> response = service.preDigitalizedSignUserRequests(userId, payload).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }


    /**
     * Sends the finished signatures for the user. The user id is again sent both as a call
     * argument and inside the SignaturesBody.
     */
    @Deprecated
    public ResponseBody signUserRequests(Context context, final long userId, final List<SignatureRequest> signatures) throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            SignaturesBody payload = new SignaturesBody(userId, signatures);
            Response<ResponseBody> response = service.signUserRequests(userId, payload).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }


    /**
     * Asks, without a session token, whether the digitalized signing flag is on. The value comes
     * back wrapped in a ValueResponse.
     */
    public com.talvivan.inbox.model.ValueResponse getDigitalizedEnabled(Context context) throws NetworkException {

        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);

        try {
            Response<com.talvivan.inbox.model.ValueResponse> response = service.getDigitalizedEnabled().clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();

        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }


    /**
     * Rejects the requests through rejectUserRequests, with the message and the reason id.
     */
    public ResponseBody rejectUserRequests(Context context, final long userId, String messageContent, final List<Long> requestIds, final long reasonId) throws NetworkException {
        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));
        try {
            // The reason id is one of those returned by getRejectReasons. It goes with the
            // free-text message and the ids of the requests being rejected.
            RejectBody payload = new RejectBody(messageContent, requestIds, reasonId);
            Response<ResponseBody> response = service.rejectUserRequests(userId, payload).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Fetches the per-user request counts for the signed-in user.
     */
    public com.talvivan.inbox.model.dto.InboxCounts countRequestsByUser(Context context, long userId) throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            Response<com.talvivan.inbox.model.dto.InboxCounts> response = service.countRequestsByUser(userId).clone().execute() ;

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }


    }

    /**
     * Lists application instances from the server at the given URL rather than the stored one.
     * This allows a server to be queried before any session or stored URL exists.
     */
    public List<com.talvivan.inbox.model.ApplicationInstance> getInstances(Context context, String baseUrl) throws NetworkException {
        // Built without a token. The null argument leaves the token out, and the SSL_USE_KEYSTORE
        // resource flag decides whether the app's keystore is used for TLS.
        InboxApi service = ServiceGenerator.buildServiceWithoutToken(context, baseUrl, null, InboxApi.class, context.getResources().getBoolean(R.bool.SSL_USE_KEYSTORE));

        Call<List<com.talvivan.inbox.model.ApplicationInstance>> call = service.getInstances();
        try {

            // The clone is what executes here, so the held call object stays unexecuted.
            Response<List<com.talvivan.inbox.model.ApplicationInstance>> response = call.clone().execute();
            if(!response.isSuccessful()){
                throw new ServerException(parseServerError(response));
            }
            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Cosigns the listed items with the user code, password, SMS code and chosen certificate. The
     * certificate choice comes from the list given by prepareCosign.
     */
    public ResponseBody cosign(Context context, Long applicationUserId, Long instanceId, List<Long> items, String userCode, String password, String smsCode, String certificate) throws NetworkException {
        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));
        // fetchPublicIp runs first and blocks for up to two 3000 ms timeouts. If it fails, null is
        // sent as the IP and the cosign still goes ahead.
        SignBody payload = new SignBody(applicationUserId, instanceId, items, userCode, password, smsCode, certificate, fetchPublicIp());
        // The fixed app version, the manufacturer and model, and the Android release are attached
        // as device details.
        payload.setAppVersion(getAppVersion());
        payload.setDeviceInfo(getDeviceModel());
        payload.setSoVersion(getAndroidVersion());
        try {
            Response<ResponseBody> response = service.cosign(payload).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Timezones and languages are fetched without a session token, so they can be loaded before
     * login.
     */
    public List<Timezone> getTimezones(Context context) throws NetworkException {

        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);
        try {

            Response<List<Timezone>> response = service.getTimezones().clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();

        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }


    public List<com.talvivan.inbox.model.Language> getLanguages(Context context) throws NetworkException {
        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);

        try {
            Response<List<com.talvivan.inbox.model.Language>> response = service.getLanguages().clone().execute();
            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }

    /**
     * Legacy paged folder listing, with filters given as separate call arguments. searchRequests
     * sends the same kind of filter in an InboxFilter body.
     */
    @Deprecated
    public List<com.talvivan.inbox.model.Notification> getFolderRequests(Context context, long userId, String type, Long folderId, Long fromId) throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            Response<List<com.talvivan.inbox.model.Notification>> response = service.getFolderRequests(userId, type, folderId, fromId).clone().execute();
            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }
            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }

    /**
     * Legacy detail lookup by folder code and request id.
     */
    @Deprecated
    public InboxDetail getRequestFolderItem(Context context, long userId, String folderCode, long requestId) throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            Response<InboxDetail> response = service.getRequestFolderItem(userId, folderCode, requestId).clone().execute();
            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }
            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }


    /**
     * Checks the user code and password and returns the certificates that can be used for cosign.
     */
    public ArrayList<CosignCertificate> prepareCosign(Context context, String userCode, String password) throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            Response<CertificateList> response = service.prepareCosign(new LoginBody(userCode, password)).clone().execute();
            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }
            // Copies the server list into a new ArrayList to match the declared return type. This
            // expects a body with a non-null certificate list; otherwise a NullPointerException is
            // raised here.
            return new ArrayList<CosignCertificate>(response.body().getCertificates());
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }


    /**
     * Streams a signed document. The stream reads straight from the open HTTP response rather than
     * from a buffered copy.
     */
    public InputStream downloadLastSignedDocument(Context context, String documentId) throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            Response<ResponseBody> response = service.downloadLastSignedDocument(documentId).clone().execute();
            
            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }
            
            // The caller owns this stream and must close it. Closing it also releases the
            // underlying response and connection.
            return response.body().byteStream();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Legacy download by a numeric document id instead of the string id used by
     * downloadLastSignedDocument.
     */
    @Deprecated
    public InputStream downloadSignedDocument(Context context, long documentId) throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            Response<ResponseBody> response = service.downloadSignedDocument(documentId).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            // The caller must close this stream, as in downloadLastSignedDocument.
            return response.body().byteStream();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }


    /**
     * Pages through a folder's requests. folderId goes in as the entity id and fromId as the
     * minimum id to start from.
     */
    public List<com.talvivan.inbox.model.Notification> searchRequests(Context context, long userId, Long folderId, String type, Integer size, Long fromId)
            throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            InboxFilter payload = new InboxFilter();
            payload.setIdUser(userId);
            // type must be non-null. Locale.ROOT keeps the upper-casing independent of the device
            // language, so for example "pending" always becomes "PENDING", even under a Turkish
            // locale.
            payload.setFolderType(type.toUpperCase(Locale.ROOT));
            payload.setPageSize(size);
            payload.setIdEntity(folderId);
            payload.setMinimumId(fromId);

            Response<List<com.talvivan.inbox.model.Notification>> response = service.getRequests(payload).clone().execute();
            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }
            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }


    }

    /**
     * Returns the reject reasons, without a session token.
     */
    public List<com.talvivan.inbox.model.ActionReason> getRejectReasons(Context context) throws NetworkException {

        // Uses the plain service, so no Authorization token is attached to this call.
        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);

        try {
            Response<List<com.talvivan.inbox.model.ActionReason>> response = service.getRejectReasons().clone().execute();
            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }
            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }


    /**
     * Looks up one request's detail by user, optional instance, and item id.
     */
    public InboxDetail getRequestDetail(Context context, Long applicationUserId, Long applicationInstanceId, long itemId) throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));
        try {
            RequestRef requestRef = new RequestRef();
            requestRef.setUserId(applicationUserId);

            // The entity id is set only when an instance is given. A null instanceId leaves the
            // field at whatever RequestRef starts with.
            if (applicationInstanceId != null) {
                requestRef.setEntityId(applicationInstanceId);
            }

            // The request id travels as a string, for example itemId 42 becomes "42".
            requestRef.setRequestId(itemId + "");
            Response<InboxDetail> response = service.getRequestDetail(requestRef).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }
            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }

    /**
     * Starts an external signing flow for the items and returns the URL to open.
     */
    public UrlResponse prepareSignFortress(Context context, long userId, List<Long> items, String signatureMethod, Long instanceId) throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            // The method name is passed as a plain string. The instance id is included, unlike the
            // legacy ReturnUrlBody.
            ReturnBody returnBody = new ReturnBody(userId, items, signatureMethod, instanceId);
            Response<UrlResponse> response = service.prepareSignFortress(returnBody).clone().execute();
            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }
            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }

    /**
     * Legacy form of prepareSignFortress, with no instance id in the body.
     */
    @Deprecated
    public UrlResponse prepareSignFortressLegacy(Context context, long userId, List<Long> items, String signatureMethod) throws NetworkException {
        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            ReturnUrlBody returnBody = new ReturnUrlBody(userId, items, signatureMethod);
            Response<UrlResponse> response = service.prepareSignFortressLegacy(returnBody).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }
            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Asks the server to send a one-time code by mail for the listed items. The returned
     * OperationCode is later sent back with the code.
     */
    public OperationCode prepareSignOtpMail(Context context, long userId, Long instanceId, List<Long> items) throws NetworkException {
        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            EntityRequestsBody body = new EntityRequestsBody(userId, instanceId, items);
            Response<OperationCode> response = service.prepareSignOtpMail(body).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }
            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }

    /**
     * Single-item form of the list prepareSignWithOtpSms. Both go through postWithBody to the SMS
     * endpoint, not to the mail endpoint used by prepareSignOtpMail.
     */
    public OperationCode prepareSignWithOtpSms(Context context, long userId, Long instanceId, Long itemId) throws NetworkException {
        RequestBody requestBody = new RequestBody(userId, instanceId, itemId);
        return postWithBody(context, requestBody);
    }

    public OperationCode prepareSignWithOtpSms(Context context, long userId, Long instanceId, List<Long> items) throws NetworkException {
        RequestBody requestBody;
        // A single item is sent on its own rather than as a list
        if (items != null && items.size() == 1) {
            // The list must not be null here, since get(0) is reached only when its size is
            // exactly 1.
            requestBody = new RequestBody(userId, instanceId, items.get(0));
        } else {
            // A null list, an empty list, or two or more items all go through the list
            // constructor. For example [7, 8] is sent as a list, while [7] takes the branch above.
            requestBody = new RequestBody(userId, instanceId, items);
        }
        return postWithBody(context, requestBody);
    }

    /**
     * Fetches the temporary requests to sign on the platform path. The method chooses between the
     * digitalized endpoint and the plain one.
     */
    public List<TemporalRequest> prepareSignPlatform(Context context, long userId, List<Long> requestIds, SignatureMethod method, Long instanceId) throws NetworkException {
        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            // The three-argument ReturnBody carries no signature method, unlike the one in
            // prepareSignFortress. Only the endpoint choice below reflects the method.
            ReturnBody body = new ReturnBody(userId, requestIds, instanceId);
            Response<List<TemporalRequest>> call;
            // Only PLATFORM_DIGITALIZED goes to the digitalized endpoint. Any other method,
            // including null, uses the plain platform endpoint.
            if (SignatureMethod.PLATFORM_DIGITALIZED == method) {
                call = service.prepareSignPlatformDigitalized(body).clone().execute();
            } else {
                call = service.prepareSignPlatform(body).clone().execute();
            }

            if (!call.isSuccessful()) {
                throw new ServerException(parseServerError(call));
            }
    
            return call.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }

    /**
     * Posts the message as a comment. userId, type and requestId go both as arguments and inside
     * the body.
     */
    public InboxDetail postRequestComment(Context context, long userId, String type, long requestId, String message) throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            // The returned InboxDetail is the request's detail after the comment has been posted.
            Response<InboxDetail> response = service.postRequestComment(userId, type, requestId, new com.talvivan.inbox.model.payload.CommentBody(userId, type, requestId, message)).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();

        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }


    /**
     * Loads server settings without a session token, so it works before login.
     */
    public com.talvivan.inbox.model.Settings getConfig(Context context) throws NetworkException {

        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);

        try {
            Response<com.talvivan.inbox.model.Settings> response = service.getConfig().clone().execute();
            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }
            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }

    // Utils

    private OperationCode postWithBody(Context context, RequestBody payload) throws NetworkException {
        // Shared by both forms of prepareSignWithOtpSms.
        try {
            // The service is built inside the try. Even so, only an IOException from the call is
            // converted to a NetworkException.
            InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));
            // Both overloads of prepareSignWithOtpSms end up here with a single-item or list body.
            // The returned OperationCode is what signWithOtpSms later sends back with the OTP.
            Response<OperationCode> call = service.prepareSignWithOtpSms(payload).clone().execute();

            if (!call.isSuccessful()) {
                throw new ServerException(parseServerError(call));
            }

            return call.body();

        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Approval path chosen by approveRequests for servers older than 3.2.39. It sends only the
     * request ids, with no device data or IP.
     */
    @Deprecated
    private ResponseBody approveRequestsLegacy(Context context, long userId, List<Long> signatures) throws NetworkException {
        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            // The ids given as signatures are wrapped in a RequestsPayload, and userId also goes
            // as a call argument.
            Response<ResponseBody> response = service.approveUserRequestsLegacy(userId, new RequestsPayload(signatures)).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Approval path for servers at 3.2.39 or later. It adds the public IP passed in by
     * approveRequests, plus device details.
     */
    private ResponseBody approveRequestsWithDevice(Context context, final long userId, final List<Long> signatureIds, final Long applicationInstanceId, String ip) throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));
        try {
            DeviceRequestBody body = new DeviceRequestBody(userId, applicationInstanceId, signatureIds, ip);
            body.setAppVersion(getAppVersion());
            body.setDeviceInfo(getDeviceModel());
            body.setSoVersion(getAndroidVersion());
            Response<ResponseBody> response = service.approveRequests(body).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Turns an error reply into an ErrorResponse for ServerException. Unreadable or non-JSON
     * bodies still yield an object with error code 0. Only a body that decodes to null throws
     * instead.
     */
    private ErrorResponse parseServerError(Response<?> response) throws NetworkException {

        // Starts as an empty string so the JSON-error branch has something to report even if
        // reading failed before assignment.
        String responseString = "";
        ErrorResponse errorResponse;

        try {
            // Reading the error body with string() consumes it, so it can be read only once.
            responseString = response.errorBody().string();
            Gson gson = new Gson();

            // Gson returns null for an empty body, which the null check below turns into a
            // NetworkException. JSON with no matching fields still gives an object whose fields
            // are left unset.
            errorResponse = gson.fromJson(responseString, ErrorResponse.class);

            if (errorResponse == null) {
                throw new NetworkException("500: Se ha producido un error desconocido.");
            } else {
                logError(errorResponse.toString());
            }

        } catch (JsonSyntaxException e) {

            // Reached when the body is not JSON. For example, a body of Bad gateway becomes code 0
            // with the message "Error: Bad gateway".
            errorResponse = new ErrorResponse();
            errorResponse.setErrorCode(0);
            String errorMessage = "Error: " + responseString;
            errorResponse.setErrorMessage(errorMessage);
            logError(errorResponse.toString());

        } catch (IOException e) {
            // Reached when the error body could not be read at all. The IOException's message
            // becomes the error message, again with code 0.
            errorResponse = new ErrorResponse();
            errorResponse.setErrorCode(0);
            errorResponse.setErrorMessage(e.getLocalizedMessage());
            logError(errorResponse.toString());
        }

        return errorResponse;
    }

    /**
     * Shared by registration and every login method to persist the session token for later
     * token-bearing calls.
     */
    private void saveToken(Context context, com.talvivan.inbox.model.dto.UserInfo user) {
        // Only a non-null token that passes StringUtils.isNotEmpty replaces the stored one; otherwise the stored
        // token stays as it was. The user must be non-null.
        if (user.getToken() != null && app.store.StringUtils.isNotEmpty(user.getToken())) {
            AppPreferences.getInstance().setToken(context, user.getToken());
        }
    }

    /**
     * Lazily creates the shared client. The inner null check stops two threads that both saw null
     * from each creating an instance.
     */
    public static InboxApiClient getInstance() {
        if (instance == null) {
            synchronized (InboxApiClient.class) {
                if (instance == null) {
                    instance = new InboxApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Clears the cached URL together with every stored preference. Afterwards getServerUrl reads
     * from storage again, and token-bearing calls send whatever token AppPreferences then returns.
     */
    public void clearSession(Context context) {
        baseUrl = null;
        AppPreferences.getInstance().clear(context);
    }

    public String getServerUrl(Context context) {
        // A null stored URL is not cached, so each call reads AppPreferences again until a value
        // is found.
        if (baseUrl == null) {
            baseUrl = AppPreferences.getInstance().getServerUrl(context);
        }
        return baseUrl;
    }

    /**
     * Routes approval by the server version from the stored settings, through
     * InboxHelper.isVersionSupported against "3.2.39". Settings must therefore have been stored,
     * for example from getConfig, before this is called.
     */
    public ResponseBody approveRequests(Context context, long userId, List<Long> requestIds, Long instanceId) throws NetworkException {
        // getSettings must return a non-null value that carries a version. The ternary evaluates
        // only the chosen branch, so the public IP is looked up only for servers at 3.2.39 or
        // later.
        String serverVersion = AppPreferences.getInstance().getSettings(context).getVersion();
        // Servers at version 3.2.39 or later get the request with device data
        return InboxHelper.getInstance().isVersionSupported(serverVersion, "3.2.39")
                ? approveRequestsWithDevice(context, userId, requestIds, instanceId, fetchPublicIp())
                : approveRequestsLegacy(context, userId, requestIds);
    }

    /**
     * Signs the requests with the PIN, on the instance given. The public IP and device details are
     * attached as in cosign.
     */
    public ResponseBody signFortress(Context context, long userId, List<Long> requestIds, Long instanceId, String pin) throws NetworkException {
        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            // The public IP is fetched before the payload is built. A failed lookup leaves it null
            // without stopping the signing.
            AuthorizationBody payload = new AuthorizationBody(userId, instanceId, requestIds, pin, fetchPublicIp());
            payload.setAppVersion(getAppVersion());
            payload.setDeviceInfo(getDeviceModel());
            payload.setSoVersion(getAndroidVersion());
            Response<ResponseBody> call = service.signFortress(payload).clone().execute();
            if (!call.isSuccessful()) {
                throw new ServerException(parseServerError(call));
            }

            return call.body();

        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }

    /**
     * Sends the finished platform signatures. As in prepareSignPlatform, only PLATFORM_DIGITALIZED
     * goes to the digitalized endpoint.
     */
    public ResponseBody signPlatform(Context context, long userId, List<SignRequest> signatures, Long instanceId, SignatureMethod signatureMethod) throws NetworkException {

        InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));

        try {
            SignInfoBody payload = new SignInfoBody(userId, instanceId, signatures, fetchPublicIp());
            payload.setAppVersion(getAppVersion());
            payload.setDeviceInfo(getDeviceModel());
            payload.setSoVersion(getAndroidVersion());
            // Picks the endpoint first and then clones and executes the chosen call. Any method
            // other than PLATFORM_DIGITALIZED, null included, uses signPlatform.
            Response<ResponseBody> call = (SignatureMethod.PLATFORM_DIGITALIZED == signatureMethod ?
                    service.signPlatformDigitalized(payload) : service.signPlatform(payload))
                    .clone()
                    .execute();

            if (!call.isSuccessful()) {
                throw new ServerException(parseServerError(call));
            }

            return call.body();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }

    }

    /**
     * Completes an SMS signature for a list of items. The operationCode comes from
     * prepareSignWithOtpSms and the otpCode is the one the user received.
     */
    public ResponseBody signWithOtpSms(Context context, Long userId, Long requestId, List<Long> itemIds, String operationCode, String otpCode) throws NetworkException {
        return postWithDeviceInfo(context, new com.talvivan.inbox.model.payload.OtpBody(userId, requestId, itemIds, operationCode, otpCode, fetchPublicIp()));
    }

    /**
     * The single-document form of the item-list signWithOtpSms.
     */
    public ResponseBody signWithOtpSms(Context context, Long applicationId, Long requestId, Long documentId, String operationCode, String otpCode) throws NetworkException {
        return postWithDeviceInfo(context, new com.talvivan.inbox.model.payload.OtpBody(applicationId, requestId, documentId, operationCode, otpCode, fetchPublicIp()));
    }

    /**
     * Shared by both signWithOtpSms forms. Device details are set on the payload just before the
     * call, so each overload only needs to build the OtpBody.
     */
    private ResponseBody postWithDeviceInfo(Context context, com.talvivan.inbox.model.payload.OtpBody payload) throws NetworkException {
        try {
            InboxApi service = ServiceGenerator.createServiceWithToken(context, InboxApi.class, AppPreferences.getInstance().getToken(context));
            // Writes into the caller's OtpBody object, so the payload carries these fields once
            // the call returns.
            payload.setAppVersion(getAppVersion());
            payload.setDeviceInfo(getDeviceModel());
            payload.setSoVersion(getAndroidVersion());
            Response<ResponseBody> call = service.signWithOtpSms(payload).clone().execute();

            if (!call.isSuccessful()) {
                throw new ServerException(parseServerError(call));
            }

            return call.body();

        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Fetches the one-time code for a signature request, without a session token.
     */
    public String getSmsLoginCode(Context context, Long signatureRequestId) throws NetworkException {
        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);

        try {
            Response<com.talvivan.inbox.model.OtpCode> response = service.getSmsLoginCode(signatureRequestId).clone().execute();

            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            // The code is read from the body without a null check, so an empty success reply
            // raises a NullPointerException.
            return response.body().getOtpCode();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    /**
     * Mail counterpart of getSmsLoginCode, also without a session token.
     */
    public String getMailLoginCode(Context context, Long id) throws NetworkException {

        InboxApi service = ServiceGenerator.createService(context, InboxApi.class);
        try {

            Response<com.talvivan.inbox.model.OtpCode> response = service.getMailLoginCode(id).clone().execute();
            if (!response.isSuccessful()) {
                throw new ServerException(parseServerError(response));
            }

            return response.body().getOtpCode();
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            throw new NetworkException(e);
        }
    }

    // LOGGING

    public void logError(String message) {
        // Every failure in this class goes through here, under the "InboxNetwork" tag. A null
        // message is logged as "Server Error: null".
        Log.e("InboxNetwork", "Server Error: " + message);
    }

    /**
     * Fixed version string sent with every device-data payload. It is not read from the package.
     */
    private static String getAppVersion() {
        return "2.2.1";
    }

    /**
     * Example result: a Pixel built by Google gives "Google Pixel".
     */
    private static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * For example, release 13 gives "Android 13".
     */
    private static String getAndroidVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    // Public IP of the device, or null when it can't be fetched
    private static String fetchPublicIp() {

        // Stays null if the reply is empty, since readLine then returns null.
        String publicIp = null;
        BufferedReader reader = null;

        try {
            // api.ipify.org answers with the address as plain text on one line, and only that
            // first line is read. The system property "inbox.publicIpUrl" points it elsewhere.
            URL url = new URL(System.getProperty("inbox.publicIpUrl", "https://api.ipify.org"));
            // Opening and reading can each wait up to 3000 ms. A slow or missing network therefore
            // adds up to about six seconds to every signing call.
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            publicIp = reader.readLine();
        } catch (IOException e) {
            // Any failure, including a timeout or bad URL, gives null. The finally block still
            // closes the reader first.
            return null;
        } finally {
            IOUtils.closeQuietly(reader);
        }

        // The first line is returned as is, with no check that it really is an address.
        return publicIp;
    }
}
