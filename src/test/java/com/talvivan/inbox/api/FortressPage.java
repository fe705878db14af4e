package com.talvivan.inbox.api;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** What a user does on the stand-in's web signing or login page: submits it, and the redirect carries the code. */
public final class FortressPage {

    private FortressPage() {
    }

    /** Submits the page with this password; gives the redirect's target URL. */
    public static String redirect(String pageUrl, String user, String password) throws Exception {
        URL url = new URL(pageUrl);
        String session = url.getQuery() != null && url.getQuery().startsWith("session=") ? url.getQuery().substring(8) : "";
        URL action = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
        HttpURLConnection connection = (HttpURLConnection) action.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        String form = "session=" + session + "&user=" + URLEncoder.encode(user == null ? "" : user, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        return connection.getHeaderField("Location");
    }

    /** The authorization code of a signing page submitted with the right password. */
    public static String submit(String pageUrl, String password) throws Exception {
        String location = redirect(pageUrl, null, password);
        return location.substring(location.indexOf("code=") + 5);
    }
}
