/*
 * Runs the card exchanges behind DnieCardHandler over a CardChannel: selecting files, reading them
 * in chunks, verifying PINs, choosing a key and performing the two-step signature. An 8-byte value
 * read from the SELECT_ADDRESS file, held in cachedData, keys PrefsStore entries, so card data and
 * both certificates can be cached per card. Command templates from ApduCommands are edited in
 * place before sending, so calls running at once would write into the same arrays.
 */
package smartcard.dnie;

import android.content.Context;
import android.util.Base64;

import app.signing.model.certificate.CertificateInfo;
import app.sign.types.SignatureAlgorithm;
import app.smartcard.CardChannel;
import app.sdk.signing.smartcard.apdu.response.CardResponse;
import app.sdk.signing.smartcard.crypto.CryptoHelper;
import app.store.HexBinaryUtils;
import app.store.PrefsStore;

import com.talvivan.lib.smartcard.io.CardIOException;
import com.talvivan.lib.util.exceptions.PinAttemptsException;

import java.util.ArrayList;
import java.util.Arrays;

public class DnieSession {

    private Context context;
    /**
     * Filled lazily by readCardCertificate on first need; it stays null when that file yields 16
     * bytes or fewer.
     */
    private byte[] cachedData;
    private CardChannel channel;
    private boolean cacheEnabled = false;

    public DnieSession(CardChannel listener, Context context, boolean cacheEnabled) {
        channel = listener;
        this.context = context;
        this.cacheEnabled = cacheEnabled;
    }

    public enum PinType {
        MORADA,
        AUTENTICACAO,
        ASSINATURA;
    }

    /**
     * Selects SELECT_MF, selects the address file, and sizes it from the control data that
     * getResponse fetches. It reads the file whole and returns bytes 7 through 14 when more than
     * 16 bytes came back, otherwise null.
     */
    private byte[] readCardCertificate() throws CardIOException {
        CryptoHelper.getResponseData(channel.transmit(ApduCommands.SELECT_MF).getBytes());
        int lenAddr = getFileLength(getResponse(channel.transmit(ApduCommands.SELECT_ADDRESS)).getData());
        byte[] certAddr = readFile(lenAddr, 0);
        byte[] serialCert = null;
        if (certAddr != null && certAddr.length > 16) {
            serialCert = Arrays.copyOfRange(certAddr, 7, 15);
        }
        return serialCert;
    }

    /**
     * The input must start with 0x6F and its second byte must equal the remaining length, or 0 is
     * returned; an empty array throws ArrayIndexOutOfBoundsException. The loop skips
     * tag-length-value entries until it finds tag 0x81, whose length byte must be 2, and returns
     * that entry's two value bytes big-endian. Example: 6F 04 81 02 01 F4 passes the check (6 = 4
     * + 2) and returns 0x01F4 = 500. If no 0x81 entry appears before the end, the result is 0.
     */
    private int getFileLength(byte[] fileData) throws CardIOException {
        int fileLength = 0;
        if (fileData == null || fileData[0] != (byte) 0x6F || fileData.length != fileData[1] + 2) return fileLength;
        int offset = 1;
        while (true) {
            if (offset + 1 >= fileData.length) return fileLength;
            if (fileData[++offset] == (byte) 0x81) break;
            // Pre-increment moves to the entry's length byte, and adding that length skips its
            // value.
            offset += fileData[++offset];
        }
        if (fileData[++offset] != (byte) 0x02) {
            throw new CardIOException("File Control Information (FCI) format unexpected.");
        }
        return ((int) fileData[++offset] & 0x000000FF) << 8 | (int) fileData[++offset] & 0x000000FF;
    }

    /**
     * Sends RESPONSE_LENGTH with its last byte replaced, in place, by the last byte of the given
     * response.
     */
    private CardResponse getResponse(CardResponse response) throws CardIOException {
        if (ApduCommands.RESPONSE_LENGTH.length <= 0) {
            throw new CardIOException("Error on getResponse()");
        }
        byte[] getResponseCommand = ApduCommands.RESPONSE_LENGTH;
        getResponseCommand[getResponseCommand.length - 1] = response.getBytes()[response.getBytes().length - 1];
        return channel.transmit(getResponseCommand);
    }

    /**
     * Reads from offset up to fileLength in requests of at most 0xF0 (240) bytes, putting the
     * offset's high and low bytes into bytes 2 and 3. For 500 bytes it asks for 240 at 0, 240 at
     * 240 and 20 at 480. The offset advances by 240 whatever the card returned. A fileLength at or
     * below the offset gives an empty array.
     */
    private byte[] readFile(int fileLength, int offset) throws CardIOException {
        CardResponse response;
        byte[] readCommand = ApduCommands.READ_BINARY;
        ArrayList<Byte> fullTmpResponseData = new ArrayList<Byte>();
        while (offset < fileLength) {
            readCommand[2] = (byte) (offset >> 8);
            readCommand[3] = (byte) (offset & 0x000000FF);
            int offsetLen = fileLength - offset;
            if (offsetLen < 0xF0) {
                readCommand[4] = (byte) offsetLen;
            } else {
                readCommand[4] = (byte) 0xF0;
            }
            try {
                response = channel.transmit(readCommand);
            } catch (CardIOException e) {
                e.printStackTrace();
                throw e;
            }
            for (int i = 0; i < response.getData().length; i++) {
                fullTmpResponseData.add(Byte.valueOf(response.getData()[i]));
            }
            // A status word equal to SW_SUCCESS_TAIL ends the read early, and its two bytes are
            // appended to the returned data.
            if (Arrays.equals(response.getStatusWord(), ApduCommands.SW_SUCCESS_TAIL)) {
                fullTmpResponseData.add(Byte.valueOf(response.getStatus().getSw1()));
                fullTmpResponseData.add(Byte.valueOf(response.getStatus().getSw2()));
                break;
            }
            offset += 240;
        }
        byte[] fullResponseData = new byte[fullTmpResponseData.size()];
        for (int i = 0; i < fullTmpResponseData.size(); i++) {
            fullResponseData[i] = fullTmpResponseData.get(i).byteValue();
        }
        return (fullResponseData);
    }

    /**
     * Sends SELECT_MF, then builds a 13-byte command from the 4-byte header, a length byte of 8
     * and the PIN padded with 0xFF to 8 bytes. A PIN longer than 8 bytes makes arraycopy throw
     * IndexOutOfBoundsException, and a null PIN throws NullPointerException.
     */
    public int verifyPin(String pin, PinType type) throws CardIOException, PinAttemptsException {
        channel.transmit(ApduCommands.SELECT_MF);
        byte[] pinCommand = ApduCommands.PIN_HEADER;
        if (type == PinType.MORADA) {
            pinCommand[3] = (byte) 0x83;
        } else if (type == PinType.ASSINATURA) {
            pinCommand[3] = (byte) 0x82;
        } else if (type == PinType.AUTENTICACAO) {
            pinCommand[3] = (byte) 0x81;
        } else {
            throw new CardIOException("Cartao Cidadao: Invalid pin type. Correct values are MORADA, ASSINATURA, AUTENTICACAO");
        }
        byte[] personalNumber = new byte[8];
        Arrays.fill(personalNumber, (byte) 0xFF);
        // getBytes() encodes the PIN in the platform default charset.
        System.arraycopy(pin.getBytes(), 0, personalNumber, 0, pin.getBytes().length);
        byte[] pinFullCommand = new byte[pinCommand.length + 8 + 1];
        System.arraycopy(pinCommand, 0, pinFullCommand, 0, pinCommand.length);
        pinFullCommand[pinCommand.length] = (byte) 8;
        System.arraycopy(personalNumber, 0, pinFullCommand, pinCommand.length + 1, 8);
        CardResponse retorno = channel.transmit(pinFullCommand);
        if (retorno != null && retorno.getBytes() != null && retorno.getBytes().length > 0) {
            // The reply is matched as hex text with contains, in the order below, so the first
            // pattern found anywhere wins; a reply containing "9000" returns 10. A null or empty
            // reply, or one matching nothing, returns -1 without throwing.
            String r = HexBinaryUtils.toHex(retorno.getBytes());
            if (r.contains("9000")) {
                return 10;
            } else if (r.contains("63C")) {
                // Treats everything after the third hex digit as a decimal count: "63C2" gives
                // "2", so 2 attempts.
                int remainingAttemps = Integer.parseInt(r.substring(3));
                throw new PinAttemptsException(remainingAttemps, "Cartao Cidadao [" + r + "]: Incorrect pin. Remaining attempts = " + remainingAttemps);
            } else if (r.contains("6581")) {
                throw new PinAttemptsException(-1, "Cartao Cidadao [" + r + "]: Memory error");
            } else if (r.contains("6982")) {
                throw new PinAttemptsException(-1, "Cartao Cidadao [" + r + "]: Security conditions unsatisfied.");
            } else if (r.contains("6983")) {
                throw new PinAttemptsException(0, "Cartao Cidadao [" + r + "]: Authentication blocked.");
            } else if (r.contains("69863")) {
                throw new PinAttemptsException(-1, "Cartao Cidadao [" + r + "]: CHV identifier not allowed.");
            } else if (r.contains("6A82")) {
                //‘6A82’     File not found               CHV file not found.
                throw new PinAttemptsException(-1, "Cartao Cidadao [" + r + "]: CHV file not found.");
            } else if (r.contains("6A84")) {
                throw new PinAttemptsException(-1, "Cartao Cidadao [" + r + "]: Not enough memory.");
            } else if (r.contains("6A86")) {
                throw new PinAttemptsException(-1, "Cartao Cidadao [" + r + "]: Incorrect parameters P1 and P2");
            } else if (r.contains("6A88")) {
                throw new PinAttemptsException(-1, "Cartao Cidadao [" + r + "]: Reference data not found");
            } else if (r.contains("6400")) {
                throw new PinAttemptsException(-1, "Cartao Cidadao [" + r + "]: Pin Timeout, time allowed to put the pin expired.");
            } else if (r.contains("6401")) {
                throw new PinAttemptsException(-1, "Cartao Cidadao [" + r + "]: Pin insertion cancelled by the user.");
            } else if (r.contains("6984")) {
                throw new PinAttemptsException(0, "Cartao Cidadao [" + r + "]: Referenced PIN remaining tries counter or usage counter reached 0");
            } else if (r.contains("6402")) {
                throw new PinAttemptsException(0, "Cartao Cidadao [" + r + "]: Pin blocked. Unable to continue.");
            }
        }
        return -1;
    }


    /**
     * cachedData is read even when caching is off, and PrefsStore is always checked; only saving
     * depends on cacheEnabled. On a miss it selects the SELECT_AUTH_CERT file and reads 1503
     * bytes, asking from offset 0 up to 1440 with 63 bytes last. It then parses those bytes into
     * CardData.
     */
    public CardData getCardData() throws CardIOException {
        if (cachedData == null) {
            cachedData = readCardCertificate();
        }
        CardData cardData = PrefsStore.loadObject(context, cachedData);
        if (cardData == null) {
            channel.transmit(ApduCommands.SELECT_AUTH_CERT);
            byte[] duc = readFile(1503, 0);
            cardData = new CardData(duc);
            if (cacheEnabled) {
                PrefsStore.saveObject(context, cachedData, cardData);
            }
        }
        return cardData;
    }

    /**
     * The command is SIGN_PREPARE, a length byte of hash length plus 2, then 0x90, the hash length
     * and the hash. A 32-byte SHA-256 digest gives a 39-byte command with length byte 34. If the
     * card reports neither success nor more data, a CardIOException carries the reply; otherwise
     * SIGN_EXEC is sent and its response data returned.
     */
    public byte[] signData(byte[] hashcode, CertificateInfo certInfo, SignatureAlgorithm algorithm) throws CardIOException {
        byte[] prepareCmd = ApduCommands.SIGN_PREPARE;
        byte[] signCmd = new byte[prepareCmd.length + 3 + hashcode.length];
        System.arraycopy(prepareCmd, 0, signCmd, 0, prepareCmd.length);
        int offset = prepareCmd.length;
        signCmd[offset++] = (byte) (hashcode.length + 2);
        signCmd[offset++] = (byte) 0x90;
        signCmd[offset++] = (byte) hashcode.length;
        System.arraycopy(hashcode, 0, signCmd, offset, hashcode.length);
        CardResponse signResponse = channel.transmit(signCmd);
        if (!signResponse.isSuccessful() && !signResponse.hasMoreData()) {
            throw new CardIOException("Error in the signing process: command = " + HexBinaryUtils.toHex(signResponse.getBytes()));
        } else {
            signResponse = channel.transmit(ApduCommands.SIGN_EXEC);
            return CryptoHelper.getResponseData(signResponse.getBytes());
        }
    }

    /**
     * With caching on, the bytes stored under cachedData for AUTH are used. Otherwise, or on a
     * miss, the SELECT_CERT_DATA file is sized with getFileLength, read whole, and stored if
     * caching is on.
     */
    public String getAuthCertificate() throws CardIOException {
        byte[] certData = null;
        if (cacheEnabled) {
            if (cachedData == null) {
                cachedData = readCardCertificate();
            }
            certData = PrefsStore.loadBytes(context, cachedData, PrefsStore.EntryKind.AUTH);
        }
        if (certData == null) {
            int fileLength = getFileLength(getResponse(channel.transmit((ApduCommands.SELECT_CERT_DATA))).getData());
            certData = readFile(fileLength, 0);
            if (cacheEnabled) {
                PrefsStore.saveBytes(context, cachedData, certData, PrefsStore.EntryKind.AUTH);
            }
        }
        // Flag 0 is Base64.DEFAULT, which wraps lines at 76 characters and ends with a newline.
        return Base64.encodeToString(certData, 0);
    }

    /**
     * Writes 0x02 for AUTENTICACAO or 0x01 for ASSINATURA into the last byte of the shared
     * SIGN_SELECT array; MORADA leaves whatever was written before. Returns whether the card
     * reported success.
     */
    public boolean selectKey(PinType type) throws CardIOException {
        byte[] selectKey = ApduCommands.SIGN_SELECT;
        if (type == PinType.AUTENTICACAO) {
            selectKey[selectKey.length - 1] = (byte) 0x02;
        } else if (type == PinType.ASSINATURA) {
            selectKey[selectKey.length - 1] = (byte) 0x01;
        }
        CardResponse response = channel.transmit(selectKey);
        return response.isSuccessful();
    }

    /**
     * Same flow as getAuthCertificate, using SELECT_SIGN_CERT and the SIGN cache entry.
     */
    public String getSignCertificate() throws CardIOException {
        byte[] certData = null;
        if (cacheEnabled) {
            if (cachedData == null) {
                cachedData = readCardCertificate();
            }
            certData = PrefsStore.loadBytes(context, cachedData, PrefsStore.EntryKind.SIGN);
        }
        if (certData == null) {
            int fileLength = getFileLength(getResponse(channel.transmit(ApduCommands.SELECT_SIGN_CERT)).getData());
            certData = readFile(fileLength, 0);
            if (cacheEnabled) {
                PrefsStore.saveBytes(context, cachedData, certData, PrefsStore.EntryKind.SIGN);
            }
        }
        return Base64.encodeToString(certData, 0);
    }

}
