package com.talvivan.inbox.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.CompositeTrustManager;
import com.talvivan.inbox.utils.TrustManagerProvider;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Every call builds a new OkHttpClient, so services do not share a connection pool or
 * interceptors.
 */
public class ServiceGenerator {

    /**
     * Usuario por defecto.
     */
    private static final String DEFAULT_USER = "default";


    /**
     * Mecanismo para generar servicios REST utilizando diferentes tokens.
     *
     * @param context Contexto de la actividad que invoca
     * @param serviceClass Clase Restful a implementar
     * @return Clase Restful Generada
     * @throws NetworkException si la URL del servidor no es válida
     */
    public static <S> S createService(Context context, Class<S> serviceClass) throws NetworkException {
        // A null token means no appToken header is added.
        return createServiceWithToken(context, serviceClass, null);
    }
    /**
     * Mecanismo para generar servicios REST utilizando diferentes tokens.
     *
     * @param context Context de la actividad que invoca
     * @param serviceClass Clase Restful a implementar
     * @param token Token que se envía en la cabecera appToken, o null
     * @return Clase Restfull generada
     * @throws NetworkException si la URL del servidor no es válida
     */
    public static <S> S createServiceWithToken(Context context, Class<S> serviceClass, String token) throws NetworkException {
        // With a null context, the keystore stays off and only an error is logged. Building still
        // continues with AppPreferences read using that null context.
        boolean useKeyStore = false;
        if (context != null) {
            useKeyStore = context.getResources().getBoolean(R.bool.SSL_USE_KEYSTORE);
        }else {
            Log.e(ServiceGenerator.class.getCanonicalName(), "Error in ServiceGenerator: Context is null");
        }

        return buildService(context, AppPreferences.getInstance().getServerUrl(context), AppPreferences.getInstance().getUserName(context), serviceClass, token, useKeyStore);
    }

    /**
     * Mecanismo para generar servicios REST utilizando diferentes tokens.
     *
     * @param context Context actividad
     * @param baseUrl URL servidor API
     * @param user Usuario logado
     * @param apiClass Clase Restful a crear
     * @param token Token de usuario
     * @param useSystemStore Indica si se usan los gestores de confianza del almacén de claves para TLS
     * @return Servicio REST generado
     * @throws NetworkException si la URL del servidor no es válida
     */
    public static <S> S buildService(Context context,
                                     String baseUrl,
                                     String user,
                                     Class<S> apiClass,
                                     final String token,
                                     boolean useSystemStore) throws NetworkException {
        se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer clientCredentials;
        // A null or empty user falls back to DEFAULT_USER. The second argument is the same in both
        // branches.
        if (user != null && !TextUtils.isEmpty(user)) {
            clientCredentials = new se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer(user,
                    "CONSUMER_SECRET_PLACEHOLDER");
        } else {
            clientCredentials = new se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer(DEFAULT_USER,
                    "CONSUMER_SECRET_PLACEHOLDER");
        }

        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // Custom TLS is set up only when this flag is true. Otherwise OkHttp keeps its default
        // socket factory and trust.
        if (useSystemStore) {
            try {
                X509TrustManager primaryTrustManager = TrustManagerProvider.getInstance(context).getPrimaryTrustManager();
                X509TrustManager secondaryTrustManager = TrustManagerProvider.getInstance(context).getSecondaryTrustManager();
                final CompositeTrustManager compositeTrustManager = new CompositeTrustManager(primaryTrustManager, secondaryTrustManager);

                // The context is set up with the composite manager as its only trust manager, and
                // a fresh SecureRandom.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, new TrustManager[]{compositeTrustManager}, new SecureRandom());
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                if (sslSocketFactory != null) {
                    httpClient.sslSocketFactory(sslSocketFactory);
                }
                // Runs only after the socket factory is installed. Its own failures are caught
                // inside it, so they never undo that setup.
                applySslProvider(primaryTrustManager);
            } catch (Exception e) {
                // Any failure in TLS setup is logged and building continues. The client then keeps
                // whatever socket factory was set so far.
                Log.e(ServiceGenerator.class.getCanonicalName(), e.getLocalizedMessage(), e);
            }
        }

        // This is the first application interceptor added, so it runs before the pass-through and
        // logging interceptors.
        httpClient.addInterceptor(new se.akerfeldt.okhttp.signpost.SigningInterceptor(clientCredentials));
        if (token != null) {

            // As a network interceptor, this runs after all application interceptors, on every
            // network attempt. header() replaces any existing appToken value rather than adding a
            // second one.
            httpClient.addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();

                    // Agregamos header flexible (misma clave pero con token distinto)
                    Request request = original.newBuilder()
                            .header("appToken", token)
                            .build();

                    return chain.proceed(request);
                }
            });
        }

        // The write timeout is not set, so it keeps OkHttp's default.
        httpClient.connectTimeout(30L, TimeUnit.SECONDS);
        httpClient.readTimeout(30L, TimeUnit.SECONDS);

        // The check runs on the URL as passed, before the slash is appended. An invalid URL stops
        // the build after the client builder is prepared.
        if (!Patterns.WEB_URL.matcher(baseUrl).matches()) {
            throw new NetworkException("Error al crear el servicio");
        }
        // Retrofit rejects a base URL that does not end in '/'. The relative paths in InboxApi
        // then resolve under it, so base B gives "B/api/config".
        baseUrl += "/";

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(GsonConverterFactory.create());

        // custom interceptor
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                Request.Builder requestBuilder = original.newBuilder();
                requestBuilder.method(original.method(), original.body());
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        // Registro de peticiones/respuestas, sin cabeceras ni cuerpos
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs the method, URL, status and size, but no headers. It also runs before the
        // network interceptor adds appToken.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient.addInterceptor(logging);

        OkHttpClient client = httpClient.build();
        builder.client(client);

        Retrofit retrofit = builder.build();
        return retrofit.create(apiClass);
    }

    /**
     * Crea un servicio REST sin token de aplicación.
     *
     * @throws NetworkException si la URL del servidor no es válida
     */
    public static <S> S buildServiceWithoutToken(Context context,
                                                 String baseUrl,
                                                 String user,
                                                 Class<S> apiClass,
                                                 boolean useSystemStore) throws NetworkException {
        // Passes a null token, so the appToken interceptor is never added.
        return buildService(context, baseUrl, user, apiClass, null, useSystemStore);
    }

    /**
     * Exceptions are logged and swallowed, so building the service never fails here.
     */
    private static void applySslProvider(X509TrustManager customX509Manager) {
        try {
            f.h.signing.facade.SignFacade.setTrustManager(customX509Manager);
        } catch (Exception providerException) {
            Log.e(ServiceGenerator.class.getCanonicalName(), providerException.getLocalizedMessage(), providerException);
        }
    }
}
