/*
 * JSON body naming a user, an entity and the request ids they act on. All three are fixed in the
 * constructor, which also stores an ip that never reaches the JSON.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceRequestBody {

    @SerializedName("userId")
    private Long userId;

    @SerializedName("entityId")
    private Long entityId;

    @SerializedName("requestIds")
    private List<Long> requestIds;

    /**
     * Gson excludes transient fields by default, so ip and the three device fields below are not
     * written. They are set through the constructor and the setters respectively.
     */
    @SerializedName("ip")
    private transient String ip;

    @SerializedName("deviceInfo")
    private transient String deviceInfo;

    @SerializedName("soVersion")
    private transient String soVersion;

    @SerializedName("appVersion")
    private transient String appVersion;

    public DeviceRequestBody(Long userId, Long entityId, List<Long> requestIds, String ip) {
        this.userId = userId;
        this.entityId = entityId;
        this.requestIds = requestIds;
        this.ip = ip;
    }

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setSoVersion(String soVersion) {
		this.soVersion = soVersion;
	}
}
