/*
 * Runs a browser login in a WebView and turns the page it redirects to into an activity result.
 * initWebView loads the start url and installs a client whose shouldOverrideUrlLoading inspects
 * each navigation. A code or state query parameter ends with RESULT_OK carrying that value, an
 * access_denied error or a user cancel ends with RESULT_CANCELED, and a server error page ends
 * with an error text. Every result carries back the user, only_signing and entity_id values held
 * by the activity. Certificate errors go through TrustManagerProvider before a page may proceed.
 */
package com.talvivan.inbox.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.talvivan.inbox.TalviVanActivity;
import com.talvivan.inbox.dialog.CustomDialog;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.TrustManagerProvider;

public class WebAuthActivity extends TalviVanActivity {

    WebView webView;

    Toolbar toolbar;

    String url;
    boolean onlySigning;
    Long entityId;
    String userId;

    public void initWebView() {
        styleToolbar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Talvivan Fortress");
        tintNavigationIcon(this.toolbar);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        webView.setWebViewClient(new AuthWebViewClient(this));
    }

    /**
     * Errors the provider accepts let the load continue silently; any other error cancels the load
     * and shows a dialog.
     */
    private void handleSslError(SslErrorHandler handler, SslError error) {
        TrustManagerProvider tmp = TrustManagerProvider.getInstance(this.getApplicationContext());
        if (tmp.isTrusted(error)) {
            handler.proceed();
        } else {
            showSslDialog(handler, error);
        }
    }

    /**
     * A null code means the user left or was denied, which gives RESULT_CANCELED. The extras are
     * attached either way, so the caller can tell which request ended.
     */
    private void finishWithResult(String code) {
        Intent result = new Intent();
        result.putExtra("user", this.userId);
        result.putExtra("only_signing", this.onlySigning);
        result.putExtra("entity_id", this.entityId);

        if (code != null) {
            result.putExtra("result", code);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED, result);
        }

        finish();
    }


    /**
     * errorMessage returns a fixed marking-sign error text, so this path ends with RESULT_CANCELED
     * and an error extra.
     */
    private void finishWithError(String url) {
        Intent result = new Intent();
        result.putExtra("user", this.userId);
        result.putExtra("only_signing", this.onlySigning);
        result.putExtra("entity_id", this.entityId);

        String errorText = errorMessage(url);
        if (errorText != null) {
            result.putExtra("error", errorText);
            setResult(RESULT_CANCELED, result);
        }

        finish();
    }

    private String errorMessage(String url) {
        return getString(R.string.inbox_error_marking_sign);
    }

    /**
     * Each extract helper parses the whole url and returns one query parameter, or null when it is
     * absent. For example, for ".../cb?code=abc&state=x", extractCode gives "abc".
     */
    private String extractError(String url) {
        Uri uri = Uri.parse(url);
        return uri.getQueryParameter("error");
    }

    private String extractCode(String url) {
        Uri uri = Uri.parse(url);
        return uri.getQueryParameter("code");
    }

    private String extractState(String url) {
        Uri uri = Uri.parse(url);
        return uri.getQueryParameter("state");
    }

    private boolean isAccessDenied(String url) {
        String error = extractError(url);
        return "access_denied".equals(error);
    }

    private boolean isServerErrorPage(String url) {
        // Matched by substring, so the page is caught whatever host or query surrounds that path.
        return url != null && url.contains("/errores/500.jsf");
    }

    private boolean hasCode(String url) {
        String code = extractCode(url);
        return code != null;
    }

    private boolean hasState(String url) {
        String state = extractState(url);
        return state != null;
    }

    private void showSslDialog(SslErrorHandler handler, SslError error) {
        // Fallback text for any primary error not listed below.
        String errorMessage = "SSL Certificate error.";
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                errorMessage = getString(R.string.ssl_untrusted);
                break;
            case SslError.SSL_EXPIRED:
                errorMessage = getString(R.string.ssl_expired);
                break;
            case SslError.SSL_IDMISMATCH:
                errorMessage = getString(R.string.ssl_idmismatch);
                break;
            case SslError.SSL_NOTYETVALID:
                errorMessage = getString(R.string.ssl_notyetvalid);
                break;
        }

        // The load is cancelled before the dialog appears. Accepting the dialog closes the
        // activity without setting a result, which reaches the caller as RESULT_CANCELED.
        handler.cancel();
        final CustomDialog dialog = createDialog(getString(R.string.ssl_error_title), errorMessage);

        dialog.setPositiveButton(getString(R.string.common_accept), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                WebAuthActivity.this.finish();
            }
        });

        showFragment(dialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home ends the activity as a cancel, the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            finishWithResult(null);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishWithResult(null);
    }

    private class AuthWebViewClient extends WebViewClient {

        AuthWebViewClient(Activity activity) {

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload is reported for any failing request; only a failure of the main page
            // ends the activity, while a failed image or script leaves the login running.
            super.onReceivedError(view, request, error);
            if (!request.isForMainFrame()) {
                return;
            }
            if (error != null) {
                // The toast shows the error object's string form, or a fixed text when the error
                // is null.
                showWarningToast("Error : " + error.toString());
            } else {
                showWarningToast("Error : onReceivedError");
            }
            finish();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handleSslError(handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The checks run in this order, so a url carrying both code and state returns the
            // code. State is used only when no code, access_denied error or server error page
            // matched. Returning true stops the WebView from loading a handled url, while false
            // lets it continue.
            if (hasCode(url)) { /* authorization code received */
                String code = extractCode(url);
                finishWithResult(code);
                return true;
            } else if (isAccessDenied(url)) { /* access denied */
                finishWithResult(null);
                return true;
            } else if (isServerErrorPage(url)) { /* error en servidor */
                finishWithError(url);
                return true;
            } else if (hasState(url)) { /* state received */
                String state = extractState(url);
                finishWithResult(state);
                return true;
            }

            return false;
        }
    }
}
