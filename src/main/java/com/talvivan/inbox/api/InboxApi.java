package com.talvivan.inbox.api;

import com.talvivan.inbox.model.dto.CertificateList;
import com.talvivan.inbox.model.dto.InboxCounts;
import com.talvivan.inbox.model.dto.UserInfo;
import com.talvivan.inbox.model.ActionReason;
import com.talvivan.inbox.model.ApplicationInstance;
import com.talvivan.inbox.model.InboxDetail;
import com.talvivan.inbox.model.InboxFilter;
import com.talvivan.inbox.model.Language;
import com.talvivan.inbox.model.Notification;
import com.talvivan.inbox.model.OperationCode;
import com.talvivan.inbox.model.OtpCode;
import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.model.TemporalRequest;
import com.talvivan.inbox.model.Timezone;
import com.talvivan.inbox.model.UrlResponse;
import com.talvivan.inbox.model.ValueResponse;
import com.talvivan.inbox.model.payload.AuthorizationBody;
import com.talvivan.inbox.model.payload.AuthorizationRequestBody;
import com.talvivan.inbox.model.payload.Credentials;
import com.talvivan.inbox.model.payload.DeviceRequestBody;
import com.talvivan.inbox.model.payload.EntityRequestsBody;
import com.talvivan.inbox.model.payload.CommentBody;
import com.talvivan.inbox.model.payload.LoginBody;
import com.talvivan.inbox.model.payload.OtpBody;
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

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interfaz con todas las llamadas a la api
 */

public interface InboxApi {
    /**
     * Autenticará un usuario contra la API del servidor utilizando sus credenciales.
     */
    @Deprecated
    @POST("api/user/login/fortress")
    Call<UserInfo> loginFortressLegacy(@Body Credentials credentials);

    /**
     * Devuelve si el servidor actualmente tiene el flag de digitalizacion
     */
    @GET("api/digitalizedEnabled")
    Call<ValueResponse> getDigitalizedEnabled();

    /**
     * Legacy form with the user id in the path. The same action without a user segment is
     * approveRequests, on "api/requests/approval".
     */
    @Deprecated
    @PUT("api/user/{userId}/requests/approval")
    Call<ResponseBody> approveUserRequestsLegacy(@Path("userId") long userId, @Body RequestsPayload requestsPayload);

    /**
     * Autenticará un usuario FORTRESS por su código.
     *
     * @param code Código identificador del usuario en el sistema FORTRESS
     */
    @GET("api/user/login/fortress/{code}")
    Call<UserInfo> loginFortressByCode(@Path("code") String code);

    /**
     * Legacy pre-signature. The user id goes in the path and the request list goes in the body.
     */
    @Deprecated
    @PUT("api/user/{userId}/requests/preSignature")
    Call<List<TemporalRequest>> preSignUserRequestsLegacy(@Path("userId") long userId, @Body UserRequestsBody userRequestsBody);

    /**
     * Devolverá las instancias de la aplicación que tenemos el el servidor.
     */
    @GET("api/instances")
    Call<List<ApplicationInstance>> getInstances();

    /**
     * Crea un usuario.
     */
    @POST("api/user")
    Call<UserInfo> createUser(@Body UserRegistration user);

    /**
     * Añade un comentario a una petición de una carpeta.
     */
    @POST("api/user/{userId}/folders/{folderType}/{requestId}/comment")
    Call<InboxDetail> postRequestComment(@Path("userId") long userId, @Path("folderType") String folderType,@Path("requestId") long requestId, @Body CommentBody comment);

    /**
     * Preparar firma con cosign
     */
    @POST("api/requests/preparesign/cosign")
    Call<CertificateList> prepareCosign(@Body LoginBody credentials);

    /**
     * Contador de peticiones por usuario
     */
    @GET("api/requests/countByUser/{idUser}")
    Call<InboxCounts> countRequestsByUser(@Path("idUser") long userId);
    /**
     * Preparar firma con otp sms
     */
    @POST("api/requests/preparesign/otpsms")
    Call<OperationCode> prepareSignWithOtpSms(@Body RequestBody otpBody);

    /**
     * Firmar con otp sms
     */
    @POST("api/requests/sign/otpsms")
    Call<ResponseBody> signWithOtpSms(@Body OtpBody otpBody);

    /**
     * Takes no argument. getFortressLoginUrlById is the variant that appends an id segment.
     */
    @GET("api/user/login/fortress-url")
    Call<UrlResponse> getFortressLoginUrl();

    /**
     * The folder type is a String path segment, so Retrofit URL-encodes it. The numeric ids are
     * written as plain digits.
     */
    @Deprecated
    @GET("api/user/{userId}/folders/{folderType}/{requestId}")
    Call<InboxDetail> getRequestFolderItem(@Path("userId") long userId, @Path("folderType") String folderType, @Path("requestId") long requestId);

    /**
     * This is the first step of platform signing. The TemporalRequest list it returns feeds the
     * SignInfoBody of signPlatform.
     */
    @POST("api/requests/preparesign/platform")
    Call<List<TemporalRequest>> prepareSignPlatform(@Body ReturnBody returnUrl);

    /**
     * This is the second step of platform signing. The raw body is returned without conversion,
     * and the caller must close it.
     */
    @POST("api/requests/sign/platform")
    Call<ResponseBody> signPlatform(@Body SignInfoBody signInfoBody);

    @POST("api/requests")
    Call<List<Notification>> getRequests(@Body InboxFilter filter);

    /**
     * Uses the same path as prepareSignFortressLegacy. Only the HTTP method (POST here, PUT there)
     * and the body type tell them apart.
     */
    @POST("api/requests/preparesign/fortress")
    Call<UrlResponse> prepareSignFortress(@Body ReturnBody returnUrl);

    @GET("api/downloadlastsigneddocument/{idDocument}")
    Call<ResponseBody> downloadLastSignedDocument(@Path("idDocument") String idDocument);
    /**
     * Obtiene las solicitudes de un repositorio.
     */
    @Deprecated
    @GET("api/user/{userId}/folders/{folderType}")
    Call<List<Notification>> getFolderRequests(@Path("userId") long userId,
                                               @Path("folderType") String folderType,
                                               @Query("pageSize") Long pageSize,
                                               @Query("minimumId") Long minimumId);
    /**
     * Obtendremos el código de login de usuario que se haya enviado al usuario por email.
     */
    @GET("api/user/login/mail/{idUser}")
    Call<OtpCode> getMailLoginCode(@Path("idUser") long userId);
    /**
     * Autenticará un usuario contra la API del servidor por su número de identificación.
     */
    @GET("api/user/login/{numberUserId}")
    Call<UserInfo> loginByNumberUserId(@Path("numberUserId") String userId);
    /**
     * Descarga el documento firmado de una petición.
     */
    @GET("api/request/{requestId}/downloadSignedDocument")
    @Deprecated
    Call<ResponseBody> downloadSignedDocument(@Path("requestId") long requestId);

    /**
     * Deprecated pre-signature for the digitalized flow, with the user id in the path.
     */
    @Deprecated
    @PUT("api/user/{userId}/requests/preDigitalizedSignature")
    Call<List<TemporalRequest>> preDigitalizedSignUserRequests(@Path("userId") long userId, @Body UserRequestsBody userRequestsBody);

    /**
     * Deprecated signing call, with the user id in the path.
     */
    @Deprecated
    @PUT("api/user/{userId}/requests/signature")
    Call<ResponseBody> signUserRequests(@Path("userId") long userId, @Body SignaturesBody signaturesBody);

    /**
     * SMS counterpart of getMailLoginCode. The numeric user id goes in the path.
     */
    @GET("api/user/login/sms/{idUser}")
    Call<OtpCode> getSmsLoginCode(@Path("idUser") long userId);

    /**
     * PUT with the user id in the path. Rejection details go in RejectBody.
     */
    @PUT("api/user/{userId}/requests/reject")
    Call<ResponseBody> rejectUserRequests(@Path("userId") long userId, @Body RejectBody rejectBody);

    /**
     * Preparar firma con otp por email.
     */
    @POST("api/requests/preparesign/otpmail")
    Call<OperationCode> prepareSignOtpMail(@Body EntityRequestsBody entityRequests);

    /**
     * PUT on the same path as prepareSignFortress. Changing either method would send both calls to
     * one endpoint.
     */
    @Deprecated
    @PUT("api/requests/preparesign/fortress")
    Call<UrlResponse> prepareSignFortressLegacy(@Body ReturnUrlBody returnUrlBody);

    /**
     * The String id is URL-encoded into the path.
     */
    @Deprecated
    @GET("api/user/login/fortress-url/{fortressId}")
    Call<UrlResponse> getFortressLoginUrlById(@Path("fortressId") String fortressId);

    /**
     * Recuperará la configuración de la aplicación del servidor.
     */
    @GET("api/config")
    Call<Settings> getConfig();

    /**
     * Pairs with prepareCosign, which returns the CertificateList used before this call.
     */
    @POST("api/requests/sign/cosign")
    Call<ResponseBody> cosign(@Body SignBody temporalRequests);

    /**
     * Unlike approveUserRequestsLegacy, there is no user segment in the path. The device body
     * carries the data.
     */
    @POST("api/requests/approval")
    Call<ResponseBody> approveRequests(@Body DeviceRequestBody deviceRequestBody);

    /**
     * Recuperará el detalle completo de una request
     */
    @POST("api/requests/detail")
    Call<InboxDetail> getRequestDetail(@Body RequestRef requestRef);

    /**
     * PUT on the same path as signFortress, which uses POST.
     */
    @Deprecated
    @PUT("api/requests/sign/fortress")
    Call<ResponseBody> signFortressLegacy(@Body AuthorizationRequestBody authorizationRequestBody);

    /**
     * Recuperará los lenguajes soportados por la instancia de la aplicación.
     */
    @GET("api/languages")
    Call<List<Language>> getLanguages();

    /**
     * Devolverá los motivos de rechazo soportadas por la aplicación.
     */
    @GET("api/rejectReasons")
    Call<List<ActionReason>> getRejectReasons();

    /**
     * Shares PushTokenBody with removePush.
     */
    @POST("api/push/register")
    Call<ResponseBody> registerPush(@Body PushTokenBody pushToken);


    /**
     * POST on the same path as signFortressLegacy, which uses PUT.
     */
    @POST("api/requests/sign/fortress")
    Call<ResponseBody> signFortress(@Body AuthorizationBody authorizationBody);

    /**
     * Autenticará un usuario contra la API del servidor utilizando sus credenciales.
     */
    @POST("api/user/login")
    Call<UserInfo> login(@Body Credentials credentials);
    /**
     * Recuperará la lista de zonas horarias.
     */
    @GET("api/timezones")
    Call<List<Timezone>> getTimezones();

    /**
     * Digitalized variant of signPlatform. It adds "/digitalized" to the path and keeps the same
     * body type.
     */
    @POST("api/requests/sign/platform/digitalized")
    Call<ResponseBody> signPlatformDigitalized(@Body SignInfoBody signInfoBody);

    /**
     * Digitalized variant of prepareSignPlatform, with the same body and result types.
     */
    @POST("api/requests/preparesign/platform/digitalized")
    Call<List<TemporalRequest>> prepareSignPlatformDigitalized(@Body ReturnBody returnUrl);

    /**
     * Counterpart of registerPush, taking the same body type.
     */
    @POST("api/push/remove")
    Call<ResponseBody> removePush(@Body PushTokenBody pushToken);
}
