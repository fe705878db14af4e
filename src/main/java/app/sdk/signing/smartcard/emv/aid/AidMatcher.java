package app.sdk.signing.smartcard.emv.aid;

import emv.card.reader.aid.Aid;

/**
 * Tells a payment card by its answer to reset: the historical bytes of a contactless payment card
 * carry the identifier of one of its applications.
 */
public final class AidMatcher {

    private AidMatcher() {
    }

    /** The application whose identifier the ATR contains, or null. Empty identifiers match nothing. */
    public static Aid match(byte[] atr) {
        if (atr == null) {
            return null;
        }
        for (Aid aid : Aid.values()) {
            byte[] id = aid.getAidBytes();
            if (id.length > 0 && indexOf(atr, id) >= 0) {
                return aid;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
