/*
 * Only stores what its setters are given; this stub offers no getters.
 */
package core.sdk.analytics.model;

import java.util.List;

/** Stand-in for the analytics SDK's app description (see AnalyticsClient). */
public class AppInfo {
    private AppType type;
    private String id;
    private String name;
    private String version;
    private List<Property> properties;

    public void setType(AppType type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }
}
