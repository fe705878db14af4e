/*
 * JSON body sending per-request signing data for a user and entity, as a list of SignRequest
 * objects that Gson serializes through their own fields. The ip is set in the constructor and the
 * device fields through setters. All four are transient, so Gson's defaults leave them out.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;
import com.talvivan.inbox.model.SignRequest;

import java.util.List;

public class SignInfoBody {

	@SerializedName("requestsSignInfo")
	private List<SignRequest> requestsSignInfo;

	@SerializedName("userId")
	private Long userId;

	@SerializedName("entityId")
	private Long entityId;

	@SerializedName("ip")
	private transient String ip;

	@SerializedName("deviceInfo")
	private transient String deviceInfo;

	@SerializedName("soVersion")
	private transient String soVersion;

	@SerializedName("appVersion")
	private transient String appVersion;

	public SignInfoBody(Long userId, Long entityId, List<SignRequest> requestsSignInfo, String ip) {
		this.userId = userId;
		this.entityId = entityId;
		this.requestsSignInfo = requestsSignInfo;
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
