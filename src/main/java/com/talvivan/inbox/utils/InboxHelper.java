/*
 * Groups the inbox screens' helper logic. It loads server instances through the API client and
 * records them in AppPreferences, and compares the stored server version against feature
 * thresholds. It also filters and validates certificates for signing or authentication, downloads
 * and opens documents, and maps error codes to localized messages. Finally, it splits a typed
 * server URL into base and filter parts. It is reached through a lazily created singleton and
 * holds no fields besides that instance. Server URL, settings and the default instance are read
 * from and written to AppPreferences.
 */
package com.talvivan.inbox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import f.h.signing.facade.SignFacade;
import app.signing.model.certificate.CertificateInfo;
import app.signing.model.certificate.CertificateType;
import app.store.StringUtils;
import com.talvivan.inbox.api.InboxApiClient;
import com.talvivan.inbox.model.ApplicationInstance;
import com.talvivan.inbox.model.Attachment;
import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.model.User;
import com.talvivan.inbox.adapter.SelectableStatusItem;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.PinAttemptsException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class InboxHelper {

    /**
     * Chooses which certificates filterByMode keeps: SIGNATURE keeps the card signing types,
     * AUTHENTICATION keeps every other type.
     */
    public static enum OperationType {
        SIGNATURE, AUTHENTICATION
    }

    private static InboxHelper instance = null;

    private InboxHelper() {
    }

    /**
     * The lock is taken only while no instance exists; the second check stops two racing threads
     * from both creating one.
     */
    public static InboxHelper getInstance() {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new InboxHelper();
                }

            }
        }
        return instance;
    }

    private List<ApplicationInstance> loadInstanceList(final Context context, final String serverUrl) throws NetworkException {
        // The server URL is stored before the fetch, so it stays saved even if getInstances throws
        // NetworkException.
        AppPreferences.getInstance().setServerUrl(context, serverUrl);
        List<ApplicationInstance> items = InboxApiClient.getInstance().getInstances(context, serverUrl);
        // Every item gets the server URL as its base. Any item named "default", in any case, is
        // saved as the default instance; if several match, the last one saved wins.
        for (ApplicationInstance item: items) {
            item.setBaseUrl(serverUrl);
            if (item.getName().equalsIgnoreCase("default")) {
                AppPreferences.getInstance().saveDefaultInstance(context, item);
            }
        }
        return items;
    }

    /**
     * True when the stored server version is 3.3.2 or later. If no version is stored, false.
     */
    public boolean isVersion332Supported(Context context) {
        String version = AppPreferences.getInstance().getSettings(context).getVersion();
        return version != null ? isVersionSupported(version, "3.3.2") : false;
    }

    public boolean isVersion260Supported(Context context) {
        String version = AppPreferences.getInstance().getSettings(context).getVersion();
        return version != null ? isVersionSupported(version, "2.6.0") : false;
    }

    /**
     * True only when every attachment's last dot-separated name part is exactly "pdf" in
     * lowercase. "a.PDF", or a name with no dot such as "report", makes it false. An empty list
     * gives true.
     */
    public boolean allNonPdf(List<Attachment> list) {
        for (Attachment a: list) {
            String[] parts = a.getFileName().split("\\.");
            if (!parts[parts.length-1].equals("pdf")) {
                return false;
            }
        }
        return true;
    }

    public boolean isSingleNonPdf(List<Attachment> list) {
        // True for exactly one attachment whose name ends in ".pdf" by the rule of allNonPdf.
        return list.size() == 1 && allNonPdf(list);
    }

    /**
     * Compares dotted versions numerically part by part, treating missing parts as zero, and
     * returns true when version1 is at least version2. "3.10" against "3.3.2" is true, because 10
     * > 3 in the second part. "3.3" against "3.3.0" is equal, so true. "2.5.9" against "2.6.0" is
     * false. A null version1 gives true.
     */
    public boolean isVersionSupported(final String version1, final String version2) {
        if (version1 != null) {
            try {
                String[] v1parts = version1.split("\\.");
                String[] v2parts = version2.split("\\.");

                int maxSize = Math.max(v1parts.length, v2parts.length);

                for (int i = 0; i < maxSize; ++i) {
                    int v1 = i < v1parts.length ? Integer.parseInt(v1parts[i]) : 0;
                    int v2 = i < v2parts.length ? Integer.parseInt(v2parts[i]) : 0;

                    if (v1 != v2) {
                        // The first differing part decides; later parts are not read.
                        return v2 < v1;
                    }
                }

                return true;
            } catch(NumberFormatException ex) {
                Log.e(InboxHelper.class.getClass().getCanonicalName(), "Unable to obtain the app version.");
            }
        }
        return true;
    }

    public ApplicationInstance fillDefaultUsername(final List<SelectableStatusItem> items,
                                                final ApplicationInstance instanceToPrepare) {
        // Changes the given instance in place and always returns that same object. It is left
        // alone when it has no security config or already has a user name. Otherwise it takes the
        // user name of the first listed item whose filter URL is exactly "default", or an empty
        // string when that item has no security config. If no item matches, nothing changes.
        String usernameInstance = null;
        if (instanceToPrepare.getSecurityConfig() != null) {

            if (!StringUtils.isEmpty(instanceToPrepare.getSecurityConfig().getTalvivanUser())) {
                return instanceToPrepare;
            }

            ApplicationInstance item;
            for (SelectableStatusItem es : items) {
                item = es.getItem();
                if (("default").equals(item.getFilterUrl())) {

                    if (item.getSecurityConfig() != null) {
                        usernameInstance = item.getSecurityConfig().getTalvivanUser();
                    } else {
                        usernameInstance = "";
                    }

                    instanceToPrepare.getSecurityConfig().setTalvivanUser(usernameInstance);
                    return instanceToPrepare;
                }
            }
        }

        return instanceToPrepare;
    }

    /**
     * On HTTP 200 the response body is copied to digitalized_aux.pdf in the given folder,
     * overwriting any earlier download, and that path is returned. Any other status returns the
     * literal string "fail". Connection errors surface as IOException.
     */
    public String downloadFile(final String fileURL, final String parentFolderPath) throws IOException {

        URL url = new URL(fileURL);
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        int responseCode = httpConn.getResponseCode();
        String file = null;

        // check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {
            String fileName = "";
            String disposition = httpConn.getHeaderField("Content-Disposition");
            String contentType = httpConn.getContentType();
            int contentLength = httpConn.getContentLength();

            if (disposition != null) {
                // extracts file name from header field
                int index = disposition.indexOf("filename=");
                if (index > 0) {
                    // The +10 skips 'filename="' and the -2 drops the last two characters:
                    // 'attachment; filename="doc.pdf";' yields doc.pdf. The check index > 0
                    // requires that "filename=" is not at the very start of the header.
                    fileName = disposition.substring(index + 10,
                            disposition.length() - 2);
                }
            } else {
                // extracts file name from URL
                fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1,
                        fileURL.length());
            }

            System.out.println("Content-Type = " + contentType);
            System.out.println("Content-Disposition = " + disposition);
            System.out.println("Content-Length = " + contentLength);
            System.out.println("fileName = " + fileName);

            // opens input stream from the HTTP connection
            InputStream inputStream = httpConn.getInputStream();
            // copyToFile closes this stream, so only the connection is left to release below.
            file = FileStorage.getInstance().copyToFile(inputStream, parentFolderPath, "digitalized_aux.pdf").getPath();

            System.out.println("File downloaded");
        } else {
            file = "fail";
            System.out.println("No file to download. Server replied HTTP code: " + responseCode);
        }
        httpConn.disconnect();

        return file;
    }

    public List<CertificateInfo> filterByMode(List<CertificateInfo> certs, InboxHelper.OperationType mode) {
        // Works on a copy, so the caller's list is untouched. The loop walks the original while
        // removing from the copy, which avoids changing the list being iterated.
        List<CertificateInfo> certsFull = new ArrayList<CertificateInfo>(certs);

        boolean cardType = false;

        for (CertificateInfo certInfo : certs) {
            // DNIE_SIGN and CARTAO_SIGN count as card certificates. AUTHENTICATION drops those,
            // and SIGNATURE drops every other type.
            cardType = certInfo.getType() == CertificateType.DNIE_SIGN || certInfo.getType() == CertificateType.CARTAO_SIGN;
            if ((cardType && mode == InboxHelper.OperationType.AUTHENTICATION) || (!cardType && mode == InboxHelper.OperationType.SIGNATURE)) {
                certsFull.remove(certInfo);
            }
        }
        return certsFull;
    }

    /**
     * Joins the non-empty name, first surname and second surname, in that order, with the glue
     * string; a null glue joins them with no separator. For example, "Ana", "" and "Ruiz" with " "
     * give "Ana Ruiz". A null user gives null.
     */
    public String joinNames(User user, String glueString){
        String fullName = null;

        if(user != null){
            ArrayList<String> parts = new ArrayList<>();
            if(StringUtils.isNotEmpty(user.getName())){
                parts.add(user.getName());
            }

            if(StringUtils.isNotEmpty(user.getFirstSurname())){
                parts.add(user.getFirstSurname());
            }

            if(StringUtils.isNotEmpty(user.getSecondSurname())){
                parts.add(user.getSecondSurname());
            }
            if(glueString == null){
                glueString = "";
            }

            fullName  = StringUtils.join(parts.toArray(),glueString);
        }

        return  fullName;

    }

    // Prepares the certificate and, when filtering applies, checks that it is one the user may use.
    public boolean validateCertificate(Context context, CertificateInfo cert, String password, User user) throws GenericException {
        Settings settings = AppPreferences.getInstance().getSettings(context);
        boolean enabled = true;
        // Filtering is always on for servers below 3.3.2 or with no stored version; from 3.3.2 on,
        // the settings flag decides.
        boolean isFiltered = isVersion332Supported(context)? settings.isCertificateFilterEnabled() : enabled;

        if (isFiltered) {
            try {
                // Preparation runs before any thumbprint check. A GenericException from it passes
                // through unchanged, and any other exception in this block becomes a plain
                // GenericException.
                SignFacade.prepareSignature(context, cert, password);
                String thumbprint = cert.getThumbprint();
                String nif = user.getNifCif();
                List<String> thumbprints = user.getAllowedCerts();

                // Checks apply in this order: a non-empty allowed-thumbprint list must contain the
                // thumbprint; else a non-empty NIF must equal it; else the certificate is
                // accepted. A certificate with no thumbprint is always accepted.
                if (thumbprint != null && StringUtils.isNotEmpty(thumbprint)) {
                    if (thumbprints != null && thumbprints.size() > 0) {
                        return thumbprints.contains(thumbprint);
                    } else if (nif != null && StringUtils.isNotEmpty(nif)) {
                        return nif.equals(thumbprint);
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }

            } catch (GenericException exc) {
                throw exc;
            } catch(Exception ex) {
                throw new GenericException();
            }
        } else {
            return true;
        }
    }

    /**
     * Reloads the list from the server on each call, with loadInstanceList's side effects. Returns the
     * first item whose filter URL matches ignoring case, or null.
     */
    public ApplicationInstance findInstance(Context context, final String serverUrl, final String filterUrl) throws NetworkException {

        List<ApplicationInstance> items = loadInstanceList(context, serverUrl);

        if (items != null) {
            for (ApplicationInstance item : items) {
                if (item.getFilterUrl() != null && item.getFilterUrl().equalsIgnoreCase(filterUrl)) {
                    return item;
                }
            }
        }
        return null;
    }

    public List<ApplicationInstance> loadInstances(Context context, final String serverUrl) throws NetworkException {
        // Same server-URL and default-instance side effects as findInstance, without filtering.
        return loadInstanceList(context, serverUrl);
    }

    /**
     * The numeric comparison puts 2.13.0 above 2.6.0, since 13 > 6, even though "13" sorts before
     * "6" as text.
     */
    public boolean isVersion213Supported(Context context) {
        String version = AppPreferences.getInstance().getSettings(context).getVersion();
        return version != null ? isVersionSupported(version, "2.13.0") : false;
    }

    /**
     * A missing file counts as empty, because File.length() returns 0 for it, so both cases throw
     * IOException.
     */
    public void openFile(final Activity activity, final File file, final String mimeType) throws IOException {
        if (file != null && file.length() > 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The URI is the provider's base URI plus the bare file name, so the file must be
            // reachable under that base by name alone.
            String url = com.talvivan.inbox.utils.FileContentProvider.getBaseUri(activity) + "/" + file.getName();
            intent.setDataAndType(Uri.parse(url), mimeType);
            // Read permission is granted to the app the user picks. NO_HISTORY keeps the viewer
            // off the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.inbox_menu_open_in)));
        } else {
            throw new IOException("File is empty, expired, or an error occurred downloading the document.");
        }
    }

    public String getErrorMessage(final Context context, final GenericException ex) {
        // The numeric code is turned into a string for the lookup. An unknown code gives null and
        // falls to the exception message, or to the default text when that message is empty.
        ErrorCode errorCode = ErrorCode.fromCode("" + ex.getCode());
        if (errorCode != null) {
            // Checked only for known codes, ahead of the switch. The remaining attempt count is
            // appended directly after the wrong-PIN text.
            if (ex instanceof PinAttemptsException) {
                return context.getString(R.string.inbox_pin_wrong_attempts) + ((PinAttemptsException) ex).getAttempts();
            }

            switch (errorCode) {
                case ERROR_CA_NOT_SUPPORTED:
                    return context.getString(R.string.inbox_error_certificate_ca_not_supported);
                case ERROR_REVOKED_CERTIFICATE:
                    return context.getString(R.string.inbox_error_certificate_revoked);
                case ERROR_EXPIRED_CERTIFICATE:
                    return context.getString(R.string.inbox_error_certificate_expired);
                case ERROR_EXPIRED_INVALID_CERTIFICATE:
                    return context.getString(R.string.inbox_error_certificate_not_valid);
                case ERROR_WITH_CERTIFICATE_PASSWORD:
                    return context.getString(R.string.inbox_error_certificate_password);
                case ERROR_TALVIVAN_CONNECTION:
                    return context.getString(R.string.inbox_error_talvivan_connection);
                case ERROR_WITH_CERTIFICATE:
                    return context.getString(R.string.inbox_error_certificate_unkown_status);
                case ERROR_SMARTCARD_CONNECT:
                    return context.getString(R.string.inbox_error_smartcard_connection);
                case ERROR_SMARTCARD_READER_CONNECT:
                    return context.getString(R.string.inbox_error_smartcard_reader_connection);
                case ERROR_SMARTCARD_WRONG_PIN:
                    return context.getString(R.string.inbox_error_smartcard_wrong_pin);
                case ERROR_KEYCHAIN_CANCELED:
                    return context.getString(R.string.inbox_error_user_closed_keychain);
                default:
                    String errorMessage = ex.getLocalizedMessage();
                    if (errorMessage != null && !TextUtils.isEmpty(errorMessage)) {
                        return errorMessage;
                    }

                    return context.getString(R.string.inbox_error_default);
            }
        } else {
            String errorMessage = ex.getLocalizedMessage();
            if (errorMessage != null && !TextUtils.isEmpty(errorMessage)) {
                return errorMessage;
            }

            return context.getString(R.string.inbox_error_default);
        }
    }

    /**
     * Same mapping as getErrorMessage, but it has no smartcard cases and no exception message to
     * fall back on. Smartcard codes and null both give the default text.
     */
    public String getErrorMessageForCode(Context context, ErrorCode errorCode) {
        if (errorCode != null) {

            switch (errorCode) {
                case ERROR_CA_NOT_SUPPORTED:
                    return context.getString(R.string.inbox_error_certificate_ca_not_supported);
                case ERROR_REVOKED_CERTIFICATE:
                    return context.getString(R.string.inbox_error_certificate_revoked);
                case ERROR_EXPIRED_CERTIFICATE:
                    return context.getString(R.string.inbox_error_certificate_expired);
                case ERROR_EXPIRED_INVALID_CERTIFICATE:
                    return context.getString(R.string.inbox_error_certificate_not_valid);
                case ERROR_WITH_CERTIFICATE_PASSWORD:
                    return context.getString(R.string.inbox_error_certificate_password);
                case ERROR_TALVIVAN_CONNECTION:
                    return context.getString(R.string.inbox_error_talvivan_connection);
                case ERROR_WITH_CERTIFICATE:
                    return context.getString(R.string.inbox_error_certificate_unkown_status);
                case ERROR_KEYCHAIN_CANCELED:
                    return context.getString(R.string.inbox_error_user_closed_keychain);
                default:
                    return context.getString(R.string.inbox_error_default);
            }
        } else {
            return context.getString(R.string.inbox_error_default);
        }
    }

    public Pair<String,String> parseServerUrl(String serverUrl) {
        String baseUrl;
        String filterUrl;
        //Rellena el filter url si la hay.

        if(!serverUrl.startsWith("http")){
            serverUrl = "http://"+serverUrl;
        }

        // Removes a single trailing slash, so "host/app/x/" and "host/app/x" parse the same.
        if(serverUrl.endsWith("/")){
            serverUrl = serverUrl.substring(0, serverUrl.length()-1);
        }

        if (StringUtils.contains(serverUrl,"/app/")) {
            baseUrl = StringUtils.substringBefore(serverUrl, "/app/");
            filterUrl = StringUtils.substringAfter(serverUrl, "/app/");
        } else {
            baseUrl = serverUrl;
            filterUrl = null;
        }

        return new Pair<>(baseUrl,filterUrl);

    }

}
