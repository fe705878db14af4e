/*
 * Holds one certificate's details: an alias and a SignProvider fixed at construction, plus
 * subject, owner, issuer, serial number, thumbprint, path, PEM and naming fields set afterwards.
 * Every ignore method has an empty body, so values passed to it are dropped. The two setType
 * overloads write different fields: the enum goes into type, which getType returns, and the String
 * goes into typeName.
 */
package app.signing.model.certificate;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import f.h.signing.SignProvider;

public class CertificateInfo implements Serializable {

	private CertificateType type;

	private String subject;

	private String serialNumber;

	private String owner;

	private String issuer;

	private String thumbprint;

	private String alias;

	private String path;

	/**
	 * Java serialization writes this field too, so serializing an instance throws
	 * NotSerializableException if the provider object is not Serializable.
	 */
	public SignProvider signer;

	private String pem;

	private String title;

	private String fullName;

	private String ca;

	private String caShort;

	private String typeName;

	/**
	 * The alias is what toString returns, so it labels the certificate wherever the object is
	 * shown as text.
	 */
	public CertificateInfo(String alias, SignProvider signer) {
		this.alias = alias;
		this.signer = signer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
	
	public void ignoreCertAuthorityFriendlyName(String certAuthorityFriendlyName) {
	}

	public void ignoreAttributeMap(Map<String, String> attributeMap) {
	}

	public void ignoreCertFriendlyName(String certFriendlyName) {
	}

	public CertificateType getType() {
		return type;
	}

	public String getOwner() {
		return owner;
	}

	public String getSubject() {
		return subject;
	}

	public String getThumbprint() {
		return this.thumbprint;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public SignProvider getSigner() {
		return signer;
	}

	public String getPath() {
		return this.path;
	}
	
	public String getIssuer() {
		return this.issuer;
	}

	public String getAlias() {
		return this.alias;
	}

	/**
	 * Sets the enum that getType reads. setType(String) below leaves this field untouched.
	 */
	public void setType(CertificateType type) {
		this.type = type;
	}
	
	public void ignoreReaderId(String readerId) {
	}

	public void ignoreOsName(String osName) {
	}
	
	public void ignoreOsArch(String osArch) {
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void ignoreReaderName(String readerName) {
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setThumbprint(String thumbyprint) {
		this.thumbprint = thumbyprint;
	}

	public void ignoreJavaVendor(String javaVendor) {
	}

	public void ignoreJavaVendorUrl(String javaVendorUrl) {
	}

	/**
	 * Returns the alias, which is null if the constructor was given null.
	 */
	@Override
	public String toString() {
		return this.alias;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Dates passed here are discarded, so this object records no expiry or local time.
	 */
	public void ignoreLocalNow(Date localNow) {
	}

	public void ignoreExpirationDate(Date expirationDate) {
	}
	
	public void ignoreExtraAttributeMap(Map<String, String> attributeMap) {
	}

	public void setPath(String path) {
		this.path = path;
	}

	/** The full PEM text of the certificate, as its provider read it. */
	public void setPem(String pem) {
		this.pem = pem;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setCa(String ca) {
		this.ca = ca;
	}

	public void setCaShort(String caShort) {
		this.caShort = caShort;
	}

	/** The kind of certificate as the signing platform names it. */
	public void setType(String typeName) {
		this.typeName = typeName;
	}

}
