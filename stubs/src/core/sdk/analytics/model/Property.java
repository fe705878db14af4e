package core.sdk.analytics.model;

/** Stand-in for the analytics SDK's key/value property (see AnalyticsClient). */
public class Property {
    private String key;
    private String value;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
