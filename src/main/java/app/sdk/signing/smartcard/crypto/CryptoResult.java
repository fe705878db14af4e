package app.sdk.signing.smartcard.crypto;

/**
 * What one CryptoHelper step produced; each step fills only its own fields.
 */
public class CryptoResult {
    /** A protected command, or an unprotected response (secure messaging). */
    public byte[] apdu;
    /** Session keys and send sequence counter of a secure channel. */
    public byte[] encKey;
    public byte[] macKey;
    public byte[] sequenceCounter;
    /** Device authentication (CWA-14890). */
    public byte[] internalAuthCommand;
    public byte[] ifdRandom;
    public byte[] keyIfd;
    public byte[] kifd;
    public byte[] externalAuthCommand;
    /** DNIe 3.0 PIN channel. */
    public byte[] requestCommand;
    public byte[] random;
    public byte[] keyMaterial;
    public byte[] authData;
    public byte[] responseCommand;
    /** Key references of the authentication and signing keys (PrKDF). */
    public byte[] authKeyRef;
    public byte[] signKeyRef;
    /** Holder and certificate paths (CDF). */
    public String givenName;
    public String familyName;
    public String alias;
    public byte[] issuer;
    public byte[] expiry;
}
