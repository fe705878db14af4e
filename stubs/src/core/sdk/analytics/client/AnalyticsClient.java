package core.sdk.analytics.client;

import core.sdk.analytics.model.AppInfo;

/**
 * Stand-in for the vendor's analytics SDK, which is not served here: it keeps the collector URL
 * and the app's description it is given, and sends nothing.
 */
public final class AnalyticsClient {

    private static final AnalyticsClient INSTANCE = new AnalyticsClient();
    private String serverUrl;
    private AppInfo applicationInfo;

    public static AnalyticsClient getInstance() {
        return INSTANCE;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setApplicationInfo(AppInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }
}
