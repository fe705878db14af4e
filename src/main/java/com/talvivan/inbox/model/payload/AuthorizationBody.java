/*
 * Builds the JSON body that authorizes a list of request ids for a user within an entity, using an
 * authorization code. Gson writes each field under its serialized name, and fields left null are
 * omitted under Gson's default settings.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AuthorizationBody {

	@SerializedName("requestsIds")
	private List<Long> requestsIds;

	@SerializedName("authorizationCode")
	private String authorizationCode;

	@SerializedName("userId")
	private Long userId;

	@SerializedName("entityId")
	private Long entityId;

	/**
	 * Gson skips transient fields by default, so this field and the three below stay out of the
	 * JSON. The constructor sets ip, and the setters fill the other three after construction.
	 */
	@SerializedName("ip")
	private transient String ip;

	@SerializedName("deviceInfo")
	private transient String deviceInfo;

	@SerializedName("soVersion")
	private transient String soVersion;

	@SerializedName("appVersion")
	private transient String appVersion;

	public AuthorizationBody(Long userId, Long entityId, List<Long> requestsIds, String authorizationCode, String ip) {
		this.userId = userId;
		this.entityId = entityId;
		this.requestsIds = requestsIds;
		this.authorizationCode = authorizationCode;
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
