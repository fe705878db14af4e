/*
 * Builds a card summary from a map keyed by EmvTag constant names, putting the cardholder name
 * into the inherited name field and the PAN into pan; a key absent from the map leaves that field
 * null.
 */
package emv.card.reader;

import app.smartcard.CardSession;
import emv.card.reader.aid.EmvTag;

import java.util.Map;

/**
 * Object that encapsulates card info.
 *
 */
public class CardData extends CardSession
{

    private String pan;

    public CardData(final Map<String, String> tags) {

        this.name   = tags.get(EmvTag.EMV_CARDHOLDER_NAME.name());
        this.pan    = tags.get(EmvTag.EMV_APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN.name());
    }

    @Override
    public String toString() {

        return "CREDIT CARD DATA: Name - " +
                this.name +
                this.pan;
    }
}
