/*
 * Builds the JSON body that signs a list of requests for a user and entity. It can carry a user
 * code, password, SMS code and certificate together. Fields passed as null are omitted by Gson's
 * defaults. The ip and the device fields are transient, so they stay out of the JSON.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SignBody {
	@SerializedName("requestsId")
	private List<Long> requestsId;

	@SerializedName("userCode")
	private String userCode;

	@SerializedName("password")
	private String password;

	@SerializedName("smsCode")
	private String smsCode;

	@SerializedName("certificate")
	private String certificate;

	@SerializedName("userId")
	private Long userId;

	@SerializedName("entityId")
	private Long entityId;

	/**
	 * Gson skips transient fields by default, so ip and the three fields below are not serialized.
	 */
	@SerializedName("ip")
	private transient String ip;

	@SerializedName("deviceInfo")
	private transient String deviceInfo;

	@SerializedName("soVersion")
	private transient String soVersion;

	@SerializedName("appVersion")
	private transient String appVersion;

	/**
	 * Five parameters in a row are Strings, so swapping userCode, password, smsCode, certificate
	 * or ip compiles without warning. The list is serialized under the key requestsId.
	 */
	public SignBody(Long userId, Long entityId, List<Long> requestsId, String userCode, String password, String smsCode, String certificate, String ip) {
		this.userId = userId;
		this.entityId = entityId;
		this.requestsId = requestsId;
		this.userCode = userCode;
		this.password = password;
		this.smsCode = smsCode;
		this.certificate = certificate;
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
