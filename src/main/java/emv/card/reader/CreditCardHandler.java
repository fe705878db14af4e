/*
 * Wraps the credit card reader as a sign provider that reports type "smartcard" and isSupported()
 * false. The constructor reads the card once through a CardReader over the given channel. Every
 * signing and certificate method returns null or an empty list without touching the card, so the
 * reader is used only during construction.
 */
package emv.card.reader;

import android.content.Context;
import android.util.Log;

import f.h.signing.SignProvider;
import app.signing.model.certificate.CertificateInfo;
import app.smartcard.CardChannel;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.PinAttemptsException;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign provider for credit cards. The card is read on creation; signing
 * and certificate access are not supported.
 */
public class CreditCardHandler extends SignProvider implements CardConstants
{

    private CardReader reader;

    public CreditCardHandler(final CardChannel cardChannel)
    {
        // Any exception from creating the reader or reading the card, including CardIOException,
        // is logged and swallowed, so construction always completes even when the card cannot be
        // read.
        try {

            if(reader == null)
                reader = new CardReader(cardChannel);

            reader.readCard();
        } catch(Exception e) {
            Log.w("CreditCardHandler", "ERROR initializing CreditCard implementation", e);
        }
    }

    @Override
    public String getType() {
        return "smartcard";
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public List<CertificateInfo> listCertificates(final Context context) {
        // A fresh empty list is returned on each call, so a caller that adds to it changes nothing
        // seen by other callers.
        return new ArrayList<CertificateInfo>();
    }

    @Override
    public byte[] signData(final Context context,
                           final CertificateInfo data,
                           final String pin,
                           final byte[] dataToSign,
                           final String session) throws GenericException, PinAttemptsException {
        return null;
    }

    @Override
    public String getCertificate(final Context context,
                                 final CertificateInfo certInfo,
                                 final String session) throws GenericException {
        return null;
    }

    @Override
    public String getCertificateBody(final Context context,
                                     final CertificateInfo certInfo,
                                     final String session) throws GenericException {
        return null;
    }

}
