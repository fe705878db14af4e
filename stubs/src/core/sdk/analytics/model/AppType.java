package core.sdk.analytics.model;

/** Stand-in for the analytics SDK's kind of app (see AnalyticsClient). */
public enum AppType {
    MOBILE
}
