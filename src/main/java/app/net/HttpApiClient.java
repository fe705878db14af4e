/*
 * Performs blocking GET and POST requests that send URL-encoded parameters, optional Basic
 * credentials and a fixed User-agent, and return a 200 response body as text. openConnection opens
 * each connection and, for HTTPS, installs a socket factory: TlsSocketFactory on the versions
 * TlsSocketFactory.isJellyBeanToLollipop selects, otherwise a TLS context that trusts the manager
 * given to setTrustManager, the system CA store, or both through CompositeTrustManager. Redirects
 * with 301, 302 or 303 are followed by recursing into the same method with the Location URL.
 * Credentials are dropped when the target fails isSameOrigin. Timeouts become NetworkException
 * with the request-timeout code, and other exceptions are wrapped in NetworkException.
 */
package app.net;

import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.NetworkException;

import com.talvivan.inbox.utils.CompositeTrustManager;
import app.tls.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;

public class HttpApiClient {
    /**
     * Both timeouts are 30 seconds and apply to every connection; nothing in this class changes
     * them.
     */
    private int readTimeoutMillis = 30000;
    private int connectTimeoutMillis = 30000;
    /**
     * Optional extra trust manager; while it is null, HTTPS relies on the system store alone.
     */
    private X509TrustManager trustManager;

    /**
     * Joins parameters as name=value separated by &, with each side URL-encoded as UTF-8. A pair
     * with a null side adds nothing, but its separator still counts, so [(a,1),(b,null),(c,2)]
     * gives "a=1&&c=2". An empty list gives "".
     */
    private String buildQuery(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (Pair p : params) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }

            if (p.first != null && p.second != null) {
                sb.append(URLEncoder.encode(p.first.toString(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(p.second.toString(), "UTF-8"));
            }
        }
        return sb.toString();
    }


    /**
     * Opens the device CA keystore (load(null, null) initialises it with no stream or password)
     * and builds the platform default trust manager over it. Any result other than exactly one
     * X509TrustManager raises IllegalStateException.
     */
    private X509TrustManager loadSystemTrustManager() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
        keyStore.load(null, null);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        } else {
            return (X509TrustManager) trustManagers[0];
        }
    }

    private boolean isSameOrigin(String fromUrl, String toUrl) {
        try {
            URL from = new URL(fromUrl);
            URL to = new URL(from, toUrl);
            if (!from.getHost().equalsIgnoreCase(to.getHost())) {
                return false;
            }
            if (from.getProtocol().equalsIgnoreCase(to.getProtocol())) {
                int fromPort = from.getPort() == -1 ? from.getDefaultPort() : from.getPort();
                int toPort = to.getPort() == -1 ? to.getDefaultPort() : to.getPort();
                return fromPort == toPort;
            }
            return "https".equalsIgnoreCase(to.getProtocol());
        } catch (Exception e) {
            return false;
        }
    }

    private String buildUserAgent() {
        // Only the OS release varies; the rest of the agent string is fixed.
        return "Android " + Build.VERSION.RELEASE + "/DocSignKit/4.2.2/391";
    }

    public String get(String url, String username, String password, List<Pair> params) throws NetworkException {


        HttpURLConnection urlConnection = null;
        try {
            // The query is appended after "?", even when it is empty, unless the URL already
            // carries one, as a redirect's Location does.
            url = url.contains("?") ? url : url + "?" + buildQuery(params);

            urlConnection = openConnection(url);
            // HttpURLConnection follows some redirects itself; the 301/302/303 branch below sees
            // only those it leaves alone, such as a change between http and https.
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setReadTimeout(this.readTimeoutMillis);
            urlConnection.setConnectTimeout(this.connectTimeoutMillis);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("User-agent", this.buildUserAgent());

            if (username != null && password != null) {
                String authString = username + ":" + password;
                // Credentials are username:password in Base64, built from the platform-default
                // charset bytes and sent on the first request, not only after a challenge.
                urlConnection.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBase64(authString.getBytes())));
            }

            // Reading the status sends the request; only 200 counts as success, so other 2xx codes
            // such as 204 raise an error.
            int statusCode = urlConnection.getResponseCode();
            if ((statusCode != 301) && (statusCode != 302) && (statusCode != 303)) {
                if (statusCode == 200) {
                    InputStreamReader input = new InputStreamReader(urlConnection.getInputStream());
                    BufferedReader responseReader = new BufferedReader(input);
                    String response = "";
                    String rawLine;
                    // Lines are joined with "\n" between them, so the final line terminator is
                    // lost; an empty body returns "".
                    for (; (rawLine = responseReader.readLine()) != null; response = response + (response.isEmpty() ? rawLine : "\n" + rawLine)) {
                    }
                    urlConnection.disconnect();
                    return response;

                } else {
                    urlConnection.disconnect();
                    // The catch (Exception) below catches this, so callers receive it wrapped as
                    // the cause of a new NetworkException.
                    throw new NetworkException(statusCode, "Error " + statusCode + " with remote connection");

                }
            } else {
                // received a redirection
                String newUrl = urlConnection.getHeaderField("Location");
                urlConnection.disconnect();
                // params are passed on again: they are appended when the Location has no "?", and
                // left out when it has one.
                if (!isSameOrigin(url, newUrl)) {
                    // Credentials are dropped so that they are not sent to another origin.
                    return this.get(newUrl, null, null, params);
                }
                return this.get(newUrl, username, password, params);
            }

        } catch (SocketTimeoutException e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
            throw new NetworkException(ErrorCode.ERROR_REQUEST_TIMEOUT.getCode(), e.toString());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
            throw new NetworkException(e);
        } finally {
            // Also disconnects on paths that throw before any branch has disconnected.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Returns a connection that is not yet connected, with only the socket factory configured;
     * request settings are left to the caller.
     */
    public java.net.HttpURLConnection openConnection(String url) throws KeyManagementException, NoSuchAlgorithmException, IOException {
        java.net.URLConnection connection = (new URL(url)).openConnection();
        java.net.HttpURLConnection httpConnection;


        if (connection instanceof javax.net.ssl.HttpsURLConnection) {
            javax.net.ssl.HttpsURLConnection https = ((javax.net.ssl.HttpsURLConnection) connection);
            X509TrustManager systemTrustManager = null;

            httpConnection = (java.net.HttpURLConnection) connection;

            javax.net.ssl.SSLSocketFactory factory;
            // On these versions TlsSocketFactory is used, and neither trust manager is consulted.
            if (TlsSocketFactory.isJellyBeanToLollipop()) {
                factory = new TlsSocketFactory();
            } else {
                try {
                    // Failures to load the system store are only logged; the request goes on with
                    // the custom manager, or with the defaults if there is none. An
                    // IllegalStateException is not caught here.
                    systemTrustManager = loadSystemTrustManager();
                } catch (IOException ire) {
                    Log.w("ApiInvoker", ire.getLocalizedMessage());
                } catch (GeneralSecurityException gse) {
                    Log.w("ApiInvoker", gse.getLocalizedMessage());
                }

                javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance("TLS");
                final java.util.ArrayList<X509TrustManager> list = new java.util.ArrayList<X509TrustManager>();
                // combine the custom trust manager with the system one when both are available
                if (trustManager != null && systemTrustManager != null) {
                    list.add(trustManager);
                    list.add(systemTrustManager);
                    // A null key manager list means no client certificate is presented; a new
                    // context is built on each call.
                    sc.init(null, new javax.net.ssl.TrustManager[]{new CompositeTrustManager(list)}, new java.security.SecureRandom());
                } else if (trustManager != null) {
                    sc.init(null, new javax.net.ssl.TrustManager[]{trustManager}, new java.security.SecureRandom());
                } else if (systemTrustManager != null) {
                    sc.init(null, new javax.net.ssl.TrustManager[]{systemTrustManager}, new java.security.SecureRandom());
                } else {
                    // With neither manager available, the connection is returned untouched and
                    // keeps the platform's default HTTPS socket factory.
                    return (java.net.HttpURLConnection) connection;
                }
                factory = sc.getSocketFactory();
            }

            https.setSSLSocketFactory(factory);
        } else {
            httpConnection = (java.net.HttpURLConnection) connection;
        }
        return httpConnection;
    }

    /**
     * Establece un TrustManager propio a utilizar para las conexiones.
     *
     * @param manager TrustManager propio
     */
    public void setTrustManager(X509TrustManager manager) {
        // Affects only connections opened after this call.
        this.trustManager = manager;
    }

    /**
     * Sends params as a UTF-8 body instead of in the URL, with no Content-Type header set here;
     * response and redirect handling match get.
     */
    public String post(String url, String username, String password, List<Pair> params) throws NetworkException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openConnection(url);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setReadTimeout(this.readTimeoutMillis);
            urlConnection.setConnectTimeout(this.connectTimeoutMillis);
            urlConnection.setRequestMethod("POST");
            // A chunk length of 0 selects the default chunk size, so the body streams without a
            // Content-Length header.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("User-agent", this.buildUserAgent());

            if (username != null && password != null) {
                String authString = username + ":" + password;
                urlConnection.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBase64(authString.getBytes())));
            }

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // The body is written and its stream closed before getResponseCode, which sends the
            // request.
            writer.write(buildQuery(params));
            writer.flush();
            writer.close();
            os.close();

            int statusCode = urlConnection.getResponseCode();
            if ((statusCode != 301) && (statusCode != 302) && (statusCode != 303)) {
                if (statusCode == 200) {
                    InputStreamReader input = new InputStreamReader(urlConnection.getInputStream());
                    BufferedReader responseReader = new BufferedReader(input);
                    String response = "";
                    String rawLine;
                    for (; (rawLine = responseReader.readLine()) != null; response = response + (response.isEmpty() ? rawLine : "\n" + rawLine)) {
                    }
                    responseReader.close();
                    input.close();
                    urlConnection.disconnect();
                    return response;

                } else {
                    urlConnection.disconnect();
                    throw new NetworkException(statusCode, "Error " + statusCode + " with remote connection");

                }
            } else {
                // received a redirection
                String newUrl = urlConnection.getHeaderField("Location");
                urlConnection.disconnect();
                if (!isSameOrigin(url, newUrl)) {
                    // A redirect, 303 included, is replayed as a new POST that carries the same
                    // params to the Location.
                    return post(newUrl, null, null, params);
                }
                return post(newUrl, username, password, params);
            }

        } catch (SocketTimeoutException e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
            throw new NetworkException(ErrorCode.ERROR_REQUEST_TIMEOUT.getCode(), e.toString());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
            throw new NetworkException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }
}
