/*
 * Builds the JSON body that submits an OTP, carrying an operation code and an SMS code for a user
 * and entity. It targets either one request or a list, depending on the constructor. The ip and
 * the device fields are transient, so Gson's defaults keep them out of the JSON. The setters add
 * the device fields after construction.
 */
package com.talvivan.inbox.model.payload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Clase para enviar el otp
 */
public class OtpBody {

	@SerializedName("userId")
	private Long userId;

	@SerializedName("entityId")
	private Long entityId;

	@SerializedName("requestId")
	private Long requestId;

	@SerializedName("operationCode")
	private String operationCode;

	@SerializedName("smsCode")
	private String smsCode;

	@SerializedName("ip")
	private transient String ip;

	@SerializedName("requestsIds")
	private List<Long> requestsIds;

	@SerializedName("deviceInfo")
	private transient String deviceInfo;

	@SerializedName("soVersion")
	private transient String soVersion;

	@SerializedName("appVersion")
	private transient String appVersion;

	/**
	 * Single-request form: requestsIds stays null and is omitted from the JSON. A literal null
	 * third argument is ambiguous between the two constructors and will not compile without a
	 * cast.
	 */
	public OtpBody(Long userId, Long entityId, Long requestId, String operationCode, String smsCode, String ip) {
		this.userId = userId;
		this.entityId = entityId;
		this.requestId = requestId;
		this.operationCode = operationCode;
		this.smsCode = smsCode;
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

	/**
	 * List form: requestId stays null, so only requestsIds is written alongside the codes.
	 */
	public OtpBody(Long userId, Long entityId, List<Long> requestsIds, String operationCode, String smsCode, String ip) {
		this.userId = userId;
		this.entityId = entityId;
		this.requestsIds = requestsIds;
		this.operationCode = operationCode;
		this.smsCode = smsCode;
		this.ip = ip;
	}

}
