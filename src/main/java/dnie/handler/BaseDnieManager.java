/*
 * Reads personal data and certificates from a DNIe smart card and signs data with its keys, using
 * caching and secure messaging around raw APDU exchange. Every command goes through transmit or
 * transmitCommand, which send it in plain form or wrapped by CryptoHelper, depending on whether
 * the three session-key fields are set; checkStatus turns error status words into exceptions.
 * loadCertificateInfo must run first because it fills info, which the certificate readers and the
 * cached component lookup need. verifyPin clears the keys, runs the plain handshake in
 * openSecureChannel that derives new keys, and then sends the PIN wrapped; signData relies on
 * those keys through sendEncrypted. When caching is on, card data, certificates and component
 * bytes are stored in PrefsStore under the chip serial number.
 */
package dnie.handler;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.talvivan.lib.smartcard.io.CardIOException;
import com.talvivan.lib.util.exceptions.PinAttemptsException;
import app.sign.types.SignatureAlgorithm;
import app.signing.model.certificate.CertificateInfo;
import app.signing.model.certificate.CertificateType;
import app.smartcard.CardChannel;
import app.smartcard.CardSession;
import app.sdk.signing.smartcard.crypto.CryptoHelper;
import app.sdk.signing.smartcard.crypto.CryptoResult;
import app.sdk.signing.smartcard.apdu.response.CardResponse;
import app.store.ByteArrayUtils;
import app.store.HexBinaryUtils;
import app.store.PrefsStore;

import java.util.ArrayList;
import java.util.List;

/** Generic binding for accessing the DNIe */

public class BaseDnieManager {

    /**
     * Reader link that carries every APDU, plain or wrapped.
     */
    protected CardChannel card;

    /**
     * When true, card data, certificates and component bytes are read from and written to
     * PrefsStore before the card is asked.
     */
    protected boolean cacheEnabled;
    protected boolean secureChannelOpen;
    /**
     * Used only as the Android context for PrefsStore reads and writes.
     */
    protected Context context;
    /**
     * Passed to every CryptoHelper wrap, unwrap and key-derivation call; the constructor sets it
     * to false.
     */
    protected boolean extendedLength;

    /**
     * Session keys and counter from openSecureChannel; isSecureChannelOpen treats the channel as
     * open only when all three are non-null.
     */
    protected byte[] macKey;
    protected byte[] encKey;
    protected byte[] sequenceCounter;
    /**
     * Card data set by loadCertificateInfo; readDataFile, getAuthCertificate and getSignature read
     * its serial number, and the last two also read the stored file paths.
     */
    protected SmartcardData info;

    /**
     * Sets no keys, so later commands go unwrapped until openSecureChannel succeeds.
     */
    public BaseDnieManager(CardChannel card, Context context,
                        boolean cacheEnabled) {
        super();
        this.card = card;
        this.context = context;
        this.cacheEnabled = cacheEnabled;
        extendedLength = false;
    }

    /**
     * Masks the sign bit so that a byte such as (byte) 0xC8 gives 200 instead of -56.
     */
    protected int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Takes the file length as a big-endian 16-bit value from bytes 7 and 8 of a select response;
     * bytes 0x01 and 0x2C give 300. The response must be at least 9 bytes long.
     */
    protected int readLength(byte[] responseApdu) {
        return (toUnsigned(responseApdu[7]) << 8) | toUnsigned(responseApdu[8]);
    }

    /**
     * Nulling all three fields makes isSecureChannelOpen false, so the next commands go out
     * unwrapped.
     */
    protected void clearKeys() {
        macKey = null;
        encKey = null;
        sequenceCounter = null;
    }

    /**
     * A null response, a null status, or a status word not listed below returns quietly. 9000,
     * 61XX, 6CXX, 6B, 6D and 6282 only log, so callers such as readAllData must inspect those
     * themselves; every other listed code throws.
     */
    protected void checkStatus(CardResponse resp) throws CardIOException, PinAttemptsException {
        if (resp != null) {
            if (resp.getStatus() != null) {
                byte firstByte = resp.getStatus().getSw1();
                byte secondByte = resp.getStatus().getSw2();
                if (firstByte == (byte) 0x90 && secondByte == (byte) 0x00) {

                    Log.d(getClass().getCanonicalName(), "9000 - OK");

                } else if (firstByte == (byte) 0x61) {

                    Log.d(getClass().getCanonicalName(), "61XX - Data available to read");

                } else if (firstByte == (byte) 0x6C) {

                    Log.d(getClass().getCanonicalName(), "6CXX - Trying to read wrong length. The right lenght is " + secondByte);

                } else if (firstByte == (byte) 0x6B) {

                    Log.d(getClass().getCanonicalName(), "6B00 - Trying to read more data than available");

                } else if (firstByte == (byte) 0x6D) {

                    Log.d(getClass().getCanonicalName(), "6D00 - Instruction code not supported or invalid");

                } else if (firstByte == (byte) 0x62 && secondByte == (byte) 0x82) {


                    Log.d(getClass().getCanonicalName(), "6282 - Se han pedido más datos de los que hay disponibles.");

                } else if (firstByte == (byte) 0x62 && secondByte == (byte) 0x83) {

                    throw new CardIOException("6283 - El fichero seleccionado está invalidado.");

                } else if (firstByte == (byte) 0x63) {

                    // The remaining attempts are the low nibble of SW2, so 63C2 gives 2 and is
                    // thrown as PinAttemptsException(2).
                    int intentos = 0x0F & secondByte;

                    Log.i(getClass().getCanonicalName(), "63C" + intentos + " - El método de autenticación está bloqueado. Invalid pin for smartcard, remaining attemps: " + intentos);
                    throw new PinAttemptsException(intentos);

                } else if (firstByte == (byte) 0x69) {

                    if (secondByte == (byte) 0x85) {

                        throw new CardIOException("6985 - Condiciones de uso no satisfechas");

                    } else if (secondByte == (byte) 0x87) {

                        throw new CardIOException("6987 - Expected secure messaging (SM) object missing");

                    } else if (secondByte == (byte) 0x88) {

                        throw new CardIOException("6988 - SM Data Object incorrect");

                    } else if (secondByte == (byte) 0x82) {

                        throw new CardIOException("6982 - Security condition not satisfied");

                    } else if (secondByte == (byte) 0x86) {

                        throw new CardIOException("6986 - Tipo de fichero incorrecto");

                    } else if (secondByte == (byte) 0x83) {

                        Log.i(getClass().getCanonicalName(), "6983 - El método de autenticación está bloqueado. Invalid pin for smartcard, remaining attemps: 0");
                        throw new PinAttemptsException(0);

                    }
                } else if (firstByte == (byte) 0x6A) {

                    if (secondByte == (byte) 0x80) {

                        throw new CardIOException("6A80 - Error en el campo de datos");

                    } else if (secondByte == (byte) 0x82) {

                        throw new CardIOException("6A82 - Fichero no encontrado");

                    } else if (secondByte == (byte) 0x86) {

                        throw new CardIOException("6A86 - Parámetros incorrectos P1-P2");

                    } else if (secondByte == (byte) 0x87) {

                        throw new CardIOException("6A87 - Parámetros incorrectos Lc inconsistente con P1-P2");

                    } else if (secondByte == (byte) 0x88) {

                        throw new CardIOException("6A88 - Datos referenciados no encontrados");

                    }
                } else if (firstByte == (byte) 0x65 && secondByte == (byte) 0x81) {

                    throw new CardIOException("6581 - Error de memoria");

                }
            }
        }
    }

    /**
     * Builds header + one length byte + PIN, casting each char to its low 8 bits; a four-character
     * PIN gives Lc 4. Any failure arrives as an exception from transmitCommand, so the method
     * returns true whenever it returns.
     */
    protected boolean sendPin(String pin) throws CardIOException, PinAttemptsException {
        byte[] myCMD = new byte[DnieConstants.VERIFY_PIN_HEADER.length + 1 + pin.length()];
        for (int i = 0; i < DnieConstants.VERIFY_PIN_HEADER.length; i++) {
            myCMD[i] = DnieConstants.VERIFY_PIN_HEADER[i];
        }
        myCMD[DnieConstants.VERIFY_PIN_HEADER.length] = (byte) pin.length();
        char[] pinAsChar = pin.toCharArray();
        for (int i = 0; i < pinAsChar.length; i++) {
            myCMD[DnieConstants.VERIFY_PIN_HEADER.length + 1 + i] = (byte) pinAsChar[i];
        }
        transmitCommand(myCMD);
        return true;
    }

    /**
     * Clearing the keys first makes the handshake steps go out in plain form; once
     * openSecureChannel has set new keys, sendPin goes through the wrapped path.
     */
    public boolean verifyPin(String pin, CardSession certInfo, boolean isAuth) throws CardIOException, PinAttemptsException {
        clearKeys();
        openSecureChannel();
        sendPin(pin);
        return true;
    }

    /**
     * Needs the session keys from verifyPin, because the final command goes through sendEncrypted,
     * which always wraps. The key reference chosen here decides whether the card signs with the
     * authentication key or the signing key.
     */
    public byte[] signData(byte[] dataToSign, CertificateInfo certificateInfo, SignatureAlgorithm algorithm) throws CardIOException, PinAttemptsException {
        transmit(DnieConstants.SELECT_MASTER_FILE);
        transmit(DnieConstants.SELECT_APPLICATION);
        CardResponse rawCertSign = transmitCommand(DnieConstants.SELECT_KEY_INFO_FILE);
        // The select response gives the key-info file length; readAllData reads the whole file,
        // and parseKeyReferences extracts the two-byte key references.
        CryptoResult resultCertSign = CryptoHelper.parseKeyReferences(readAllData(rawCertSign.getBytes()));

        byte[] pse = DnieConstants.SET_SIGNING_KEY;
        // The last two bytes of the set-key command receive the key reference: the auth key for
        // DNIE_AUTH certificates and the signing key for all other types.
        if (certificateInfo.getType() == CertificateType.DNIE_AUTH) {
            pse[pse.length - 2] = resultCertSign.authKeyRef[0];
            pse[pse.length - 1] = resultCertSign.authKeyRef[1];
        } else {
            pse[pse.length - 2] = resultCertSign.signKeyRef[0];
            pse[pse.length - 1] = resultCertSign.signKeyRef[1];
        }
        transmit(pse);
        byte[] digestAlgOId;
        // The DigestInfo prefix picked here is placed before the caller's hash, so dataToSign
        // should be the bare digest of the matching algorithm; any other algorithm uses the SHA-1
        // prefix.
        if (algorithm == SignatureAlgorithm.SHA256withRSA) {
            digestAlgOId = DnieConstants.SHA256_DIGEST_INFO;
        } else if (algorithm == SignatureAlgorithm.SHA384withRSA) {
            digestAlgOId = DnieConstants.SHA384_DIGEST_INFO;
        } else if (algorithm == SignatureAlgorithm.SHA512withRSA) {
            digestAlgOId = DnieConstants.SHA512_DIGEST_INFO;
        } else { // default SHA1withRSA:
            digestAlgOId = DnieConstants.SHA1_DIGEST_INFO;
        }

        byte[] cms = new byte[DnieConstants.COMPUTE_SIGNATURE_HEADER.length + 1 + digestAlgOId.length + dataToSign.length];
        System.arraycopy(DnieConstants.COMPUTE_SIGNATURE_HEADER, 0, cms, 0, DnieConstants.COMPUTE_SIGNATURE_HEADER.length);
        // Lc is a single byte, so prefix plus hash must not exceed 255 bytes; a larger sum would
        // be truncated by the cast.
        cms[DnieConstants.COMPUTE_SIGNATURE_HEADER.length] = (byte) (digestAlgOId.length + dataToSign.length);
        System.arraycopy(digestAlgOId, 0, cms, DnieConstants.COMPUTE_SIGNATURE_HEADER.length + 1, digestAlgOId.length);
        System.arraycopy(dataToSign, 0, cms, DnieConstants.COMPUTE_SIGNATURE_HEADER.length + 1 + digestAlgOId.length, dataToSign.length);

        // Returns only the data part of the unwrapped response, which is the signature; a failing
        // status has already been thrown by checkStatus.
        return sendEncrypted(cms).getData();
    }

    /**
     * The handshake runs in a fixed order: chip serial, component data, certificate loads and key
     * selections, internal authentication, challenge, external authentication, then session-key
     * derivation. The card must not already have keys set, or these commands would be wrapped.
     */
    public boolean openSecureChannel() throws CardIOException, PinAttemptsException {
        Log.d("DNIeManager", "Trying to connect by secure channel with DNIe");
        secureChannelOpen = false;

        // The data of this response is the chip serial, later used as an input to external
        // authentication.
        CardResponse challengeResp = transmit(DnieConstants.GET_CHIP_SERIAL);

        // With caching on, readDataFile looks up the cache using info, so loadCertificateInfo must
        // have run before this.
        byte[] componente = readDataFile();

        transmit(DnieConstants.LOAD_CA_CERTIFICATE);

        transmit(DnieConstants.SELECT_CA_KEY);

        transmit(DnieConstants.LOAD_TERMINAL_CERTIFICATE);

        transmit(DnieConstants.SELECT_TERMINAL_KEY);

        transmit(DnieConstants.SELECT_AUTH_KEYS);

        // buildInternalAuth returns both the command to send and the terminal random it embeds;
        // that random is kept for key derivation below.
        CryptoResult crypto128 = CryptoHelper.buildInternalAuth(DnieConstants.INTERNAL_AUTH_DATA);

        CardResponse generalauth2Response = transmitCommand(crypto128.internalAuthCommand);
        byte[] idpicc = generalauth2Response.getBytes();
        byte[] idifd = crypto128.ifdRandom;

        byte[] IFD = DnieConstants.IFD_KEY;
        byte[] SND = DnieConstants.SND_KEY;

        byte[] random = idifd;

        // Checks the card's internal-authentication reply against the card key, component data and
        // terminal random, and yields the terminal key share.
        CryptoResult resultClave_IFD = CryptoHelper.processInternalAuth(IFD, SND, DnieConstants.CARD_KEY,
                idifd, componente, idpicc);

        byte[] KeyIFD = resultClave_IFD.keyIfd;

        // The card's challenge in rndpicc is signed into the external-authentication command and
        // is also an input to key derivation.
        CardResponse generalauth3Response = transmitCommand(DnieConstants.GET_CHALLENGE);

        byte[] rndpicc = generalauth3Response.getData();


        CryptoResult descompResult = CryptoHelper.buildExternalAuth(IFD, SND, rndpicc, challengeResp.getData(), componente);

        byte[] kifd = descompResult.kifd;

        transmit(descompResult.externalAuthCommand);

        // The two key shares and both randoms give the encryption key, MAC key and starting
        // sequence counter.
        CryptoResult crypto128Result = CryptoHelper.deriveSessionKeys(KeyIFD, kifd, rndpicc,
                random, extendedLength);

        encKey = crypto128Result.encKey;
        macKey = crypto128Result.macKey;
        sequenceCounter = crypto128Result.sequenceCounter;
        // The keys are stored only after every step has passed; an exception earlier leaves them
        // null and later commands plain.
        secureChannelOpen = true;

        return true;
    }

    /**
     * Reads a whole file in chunks of 220 (0xDC) bytes, with the offset written into P1/P2 of the
     * READ_BINARY command. A length of 300 gives reads at offset 0 for 220 bytes and at offset 220
     * for 80 bytes.
     */
    protected byte[] readAllData(byte[] responseData) throws CardIOException, PinAttemptsException {
        byte[] selectLease = DnieConstants.READ_BINARY;

        List<Byte> acumulateData = new ArrayList<Byte>();
        int length = readLength(responseData);
        for (int i = 0; i < length; i += 0xdc) {
            // The offset is split big-endian: offset 220 gives P1 0x00 and P2 0xDC.
            selectLease[2] = (byte) (i >> 8);
            selectLease[3] = (byte) (i & 0xff);

            int leaseLenght = length - i;
            if (leaseLenght < 0xdc) {
                selectLease[4] = (byte) leaseLenght;
            } else {
                selectLease[4] = (byte) 0xdc;
            }
            CardResponse rapdu = null;
            try {
                rapdu = transmitCommand(selectLease);

                // A bare status word 6CXX means the card wants another Le; the read is sent once
                // more with Le set to SW2.
                if (rapdu.getBytes().length == 2) {
                    byte sw1 = rapdu.getStatus().getSw1();
                    byte sw2 = rapdu.getBytes()[1];
                    if (sw1 == 0x6c) {
                        selectLease[4] = sw2;
                        rapdu = transmitCommand(selectLease);
                    }
                }

            } catch (CardIOException e) {
                e.printStackTrace();
                throw e;
            }

            byte[] rawPartialData = rapdu.getData();
            for (int j = 0; j < rawPartialData.length; j++) {
                acumulateData.add(Byte.valueOf(rawPartialData[j]));
            }
            // 6282 and 6B status words only log in checkStatus, so the loop stops here after
            // keeping whatever data arrived.
            if ((rapdu.getStatus().getSw1() == (byte) 0x62 && rapdu.getStatus().getSw2() == (byte) 0x82) || rapdu.getStatus().getSw1() == (byte) 0x6b) {
                break;
            }
        }

        byte[] result = new byte[acumulateData.size()];

        for (int i = 0; i < acumulateData.size(); i++) {
            result[i] = acumulateData.get(i).byteValue();
        }
        return result;
    }

    /**
     * Returns cached data for this chip serial when caching is on and an entry exists; otherwise
     * it reads the card data file, fills a new SmartcardData and caches it.
     */
    public SmartcardData loadCertificateInfo() throws CardIOException,
            PinAttemptsException {
        CardResponse challengeResp = transmit(DnieConstants.GET_CHIP_SERIAL);
        byte[] serialNumber = challengeResp.getData();
        String serialNumberText = HexBinaryUtils.toHex(serialNumber);
        final SmartcardData smartcardInfo;
        if (cacheEnabled) {
            smartcardInfo = PrefsStore.loadText(context, serialNumber);
        } else {
            smartcardInfo = null;
        }
        if (smartcardInfo == null) {
            SmartcardData result = new SmartcardData();
            transmit(DnieConstants.SELECT_MASTER_FILE);
            transmit(DnieConstants.SELECT_APPLICATION);
            CardResponse rawFileData = transmitCommand(DnieConstants.SELECT_CARD_DATA_FILE);
            CryptoResult resultDNIDATA = CryptoHelper.parseCardData(readAllData(rawFileData.getBytes()));
            result.setName(resultDNIDATA.givenName);
            result.setGivenName(resultDNIDATA.givenName);
            result.setFamilyName(resultDNIDATA.familyName);
            result.setAlias(resultDNIDATA.alias);
            result.setSerialNumber(serialNumberText);
            // The two parsed byte fields are kept as hex; getAuthCertificate and getSignature
            // decode them back into the select bytes for their certificate files.
            result.setIssuer(HexBinaryUtils.toHex(resultDNIDATA.issuer));
            result.setExpiry(HexBinaryUtils.toHex(resultDNIDATA.expiry));
            result.setCardType(CardSession.CardType.dnie);
            if (cacheEnabled) {
                PrefsStore.saveText(context, serialNumber, result);
            }
            info = result;
        } else {
            info = smartcardInfo;
        }

        return info;
    }

    /**
     * Wraps with the current keys and counter, follows a 61XX reply with GET RESPONSE whose Le is
     * the last byte (SW2), then unwraps and checks the inner status word. Returns null when
     * unwrapping yields no APDU.
     */
    protected CardResponse transmitSecure(byte[] command) throws CardIOException, PinAttemptsException {
        CryptoResult crypto = CryptoHelper.wrapCommand(command, encKey, macKey,
                sequenceCounter, extendedLength);
        CardResponse dataResp = card.transmit(crypto.apdu);
        checkStatus(dataResp);
        if (dataResp.getStatus().getSw1() == 0x61) { // Data available

            byte[] selectLease = DnieConstants.GET_RESPONSE;
            selectLease[selectLease.length - 1] = dataResp.getBytes()[dataResp.getBytes().length - 1];

            dataResp = card.transmit(selectLease);
            checkStatus(dataResp);
        }
        CryptoResult decrypted = CryptoHelper.unwrapResponse(dataResp.getBytes(), encKey, macKey, sequenceCounter, extendedLength);
        if (decrypted != null && decrypted.apdu != null) {
            CardResponse rsp = new CardResponse(decrypted.apdu);
            checkStatus(rsp);
            return rsp;
        }
        return null;
    }

    /**
     * Unlike transmitCommand, the plain path here does not follow a 61XX reply with GET RESPONSE.
     */
    protected CardResponse transmit(byte[] readCMD) throws CardIOException, PinAttemptsException {
        CardResponse result;
        if (isSecureChannelOpen()) {
            result = transmitSecure(readCMD);
        } else {
            result = card.transmit(readCMD);
            checkStatus(result);
        }
        return result;
    }

    /**
     * Needs info from loadCertificateInfo. The cached certificate is used when present; otherwise
     * it is read from the card and the bytes returned by extractCertificate are cached.
     */
    public String getAuthCertificate() throws CardIOException, PinAttemptsException {
        final byte[] rawFileData;
        if (cacheEnabled) {
            rawFileData = PrefsStore.loadBytes(context, info.getSerialNumberBytes(), PrefsStore.EntryKind.AUTH);
        } else {
            rawFileData = null;
        }
        byte[] file;
        if (rawFileData == null) {
            transmit(DnieConstants.SELECT_MASTER_FILE);
            // The decoded path needs at least four bytes: bytes 2 and 3 select the directory and
            // bytes 0 and 1 select the file, so stored bytes p0 p1 p2 p3 give directory p2 p3 and
            // file p0 p1.
            byte[] path = HexBinaryUtils.fromHex(info.getIssuer());
            byte[] selectFile = DnieConstants.SELECT_CERTIFICATE_DIR;
            selectFile[selectFile.length - 2] = path[2];
            selectFile[selectFile.length - 1] = path[3];
            transmit(selectFile);
            byte[] readCMD = DnieConstants.SELECT_CERTIFICATE_FILE;
            readCMD[readCMD.length - 2] = path[0];
            readCMD[readCMD.length - 1] = path[1];
            CardResponse respData = transmitCommand(readCMD);
            byte[] rawData = respData.getBytes();
            file = CryptoHelper.extractCertificate(readAllData(rawData));
            if (cacheEnabled) {
                PrefsStore.saveBytes(context, info.getSerialNumberBytes(), file, PrefsStore.EntryKind.AUTH);
            }
        } else {
            file = rawFileData;
        }
        // Base64.DEFAULT adds line breaks to long output, so the returned text is multi-line.
        return Base64.encodeToString(file, Base64.DEFAULT);
    }

    /**
     * Used where the response carries data: in plain mode a 61XX reply gets a GET RESPONSE with Le
     * taken from SW2, so the caller receives the data itself.
     */
    protected CardResponse transmitCommand(byte[] selectFile) throws CardIOException, PinAttemptsException {

        CardResponse result;
        if (isSecureChannelOpen()) {
            result = transmitSecure(selectFile);
        } else {
            result = card.transmit(selectFile);
            checkStatus(result);

            if (result.getStatus().getSw1() == 0x61) { // Data available
                byte[] selectLease = DnieConstants.GET_RESPONSE;
                selectLease[selectLease.length - 1] = result.getBytes()[result.getBytes().length - 1];

                result = card.transmit(selectLease);
                checkStatus(result);
            }
        }
        return result;
    }

    /**
     * Returns the component file contents from the cache or from the card. The support file is
     * read in full first, then the master file is selected again before the component file.
     */
    protected byte[] readDataFile() throws CardIOException, PinAttemptsException {
        final byte[] toReturn;
        if (cacheEnabled) {
            toReturn = PrefsStore.loadBytes(context, info.getSerialNumberBytes(), PrefsStore.EntryKind.COMPONENT);
        } else {
            toReturn = null;
        }
        byte[] result;

        if (toReturn == null) {
            transmit(DnieConstants.SELECT_MASTER_FILE);
            CardResponse rawSupportData = transmitCommand(DnieConstants.SELECT_SUPPORT_FILE);
            readAllData(rawSupportData.getBytes());
            transmit(DnieConstants.SELECT_MASTER_FILE);
            CardResponse rawFileData = transmitCommand(DnieConstants.SELECT_COMPONENT_FILE);
            result = readAllData(rawFileData.getBytes());
            if (cacheEnabled) {
                PrefsStore.saveBytes(context, info.getSerialNumberBytes(), result, PrefsStore.EntryKind.COMPONENT);
            }
        } else {
            result = toReturn;
        }
        return result;
    }

    /**
     * Always wraps with the current keys, so it needs an open secure channel.
     */
    protected CardResponse sendEncrypted(byte[] dataToSend) throws CardIOException, PinAttemptsException {
        CryptoResult crypto = CryptoHelper.wrapCommand(dataToSend, encKey, macKey, sequenceCounter, extendedLength);

        if (crypto == null) {
            throw new CardIOException("Error encrypting");
        } else {
            CardResponse apdu = card.transmit(crypto.apdu);
            byte[] responseData;
            if (apdu != null && apdu.getBytes().length == 0) {
                throw new CardIOException("Error sending encrypted command.");
            } else if (apdu.getStatus().getSw1() != (byte) 0x90) {
                byte[] selectLease = DnieConstants.GET_RESPONSE;
                selectLease[selectLease.length - 1] = (byte) 0xF0;
                CardResponse response = card.transmit(selectLease);
                checkStatus(response);
                selectLease[4] = response.getBytes()[response.getBytes().length - 1];
                CardResponse response2 = card.transmit(selectLease);
                checkStatus(response2);
                responseData = ByteArrayUtils.concat(response.getData(), response2.getBytes());
            } else {
                responseData = apdu.getBytes();
            }
            // The unwrapped inner status is checked, so a card-side signing error is thrown here.
            crypto = CryptoHelper.unwrapResponse(responseData, encKey, macKey, sequenceCounter, extendedLength);
            CardResponse sigdata = new CardResponse(crypto.apdu);
            checkStatus(sigdata);
            return sigdata;
        }

    }

    /**
     * Same steps as getAuthCertificate, but the file path comes from the expiry field of info and
     * the result is cached under the SIGN entry.
     */
    public String getSignature() throws CardIOException, PinAttemptsException {
        final byte[] rawFileData;
        if (cacheEnabled) {
            rawFileData = PrefsStore.loadBytes(context, info.getSerialNumberBytes(), PrefsStore.EntryKind.SIGN);
        } else {
            rawFileData = null;
        }
        byte[] fileData;
        if (rawFileData == null) {
            transmit(DnieConstants.SELECT_MASTER_FILE);
            byte[] path = HexBinaryUtils.fromHex(info.getExpiry());
            byte[] selectFile = DnieConstants.SELECT_CERTIFICATE_DIR;
            selectFile[selectFile.length - 2] = path[2];
            selectFile[selectFile.length - 1] = path[3];
            transmit(selectFile);
            byte[] readCMD = DnieConstants.SELECT_CERTIFICATE_FILE;
            readCMD[readCMD.length - 2] = path[0];
            readCMD[readCMD.length - 1] = path[1];
            CardResponse rawFileDataResp = transmitCommand(readCMD);
            byte[] data = rawFileDataResp.getBytes();
            fileData = CryptoHelper.extractCertificate(readAllData(data));
            if (cacheEnabled) {
                PrefsStore.saveBytes(context, info.getSerialNumberBytes(), fileData, PrefsStore.EntryKind.SIGN);
            }
        } else {
            fileData = rawFileData;
        }
        return Base64.encodeToString(fileData, Base64.DEFAULT);
    }

    /**
     * The secure state is decided only by the three key fields, which openSecureChannel sets
     * together and clearKeys nulls together.
     */
    protected boolean isSecureChannelOpen() {
        return macKey != null && encKey != null && sequenceCounter != null;
    }

    /**
     * After this, commands go out plain, and signData needs verifyPin again to get new keys.
     */
    public void resetSession() {
        clearKeys();
    }
}
