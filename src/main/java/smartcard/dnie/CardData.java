/*
 * Decodes the fixed-layout byte record that DnieSession.getCardData reads from the card into the
 * inherited alias and name fields and this class's address. Each value is a UTF-8 slice at a fixed
 * offset, trimmed of surrounding padding. The class is Serializable, and getCardData may pass
 * instances to PrefsStore.saveObject.
 */
package smartcard.dnie;

import app.smartcard.CardSession;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;

public class CardData extends CardSession implements Serializable {

    /**
     * Null until parseCardData runs.
     */
    private String address;

    public CardData() { }

    /**
     * Exceptions from parseCardData propagate out of this constructor; the no-arg constructor
     * leaves every field null.
     */
    public CardData(byte[] data) {
        parseCardData(data);
    }

    public String getAddress() {
        return address;
    }

    /**
     * Walks the record with a running offset i. The data must hold at least 1372 bytes, which is
     * where the last text field ends, or the String constructor throws IndexOutOfBoundsException.
     * Null data throws NullPointerException. trim() also removes zero-byte padding, since it
     * strips every character up to U+0020.
     */
    public void parseCardData(byte[] data) {
        int i = 0;

        String version = (new String(data, i, 39, Charset.forName("UTF-8"))).trim();
        // Reads 39 bytes but advances 40, so the next field starts at offset 40.
        i += 40;

        String serial = (new String(data, i, 80, Charset.forName("UTF-8"))).trim();
        i += 80;

        String name1 = (new String(data, i, 34, Charset.forName("UTF-8"))).trim();
        i += 34;

        // Offset 154 (40 + 80 + 34), 28 bytes, stored in the inherited alias field.
        this.alias = (new String(data, i, 28, Charset.forName("UTF-8"))).trim();
        i += 28;

        String name3 = (new String(data, i, 32, Charset.forName("UTF-8"))).trim();
        i += 32;

        String name4 = (new String(data, i, 16, Charset.forName("UTF-8"))).trim();
        i += 16;

        String name5 = (new String(data, i, 20, Charset.forName("UTF-8"))).trim();
        i += 20;

        String name6 = (new String(data, i, 60, Charset.forName("UTF-8"))).trim();
        i += 60;

        String name7 = (new String(data, i, 20, Charset.forName("UTF-8"))).trim();
        i += 20;

        // Offset 330 through 449; name follows at 450 through 569.
        this.address = (new String(data, i, 120, Charset.forName("UTF-8"))).trim();
        i += 120;

        this.name = (new String(data, i,120, Charset.forName("UTF-8"))).trim();
        i += 120;

        String age = (new String(data, i,2, Charset.forName("UTF-8"))).trim();
        i += 2;

        String cidadania = (new String(data, i,6, Charset.forName("UTF-8"))).trim();
        i += 6;

        String issuingCountry = (new String(data, i,20, Charset.forName("UTF-8"))).trim();
        i += 20;

        String issueDate = (new String(data, i,8, Charset.forName("UTF-8"))).trim();
        i += 8;

        String docNumber = (new String(data, i,18, Charset.forName("UTF-8"))).trim();
        i += 18;

        String paisFirstName = (new String(data, i,120, Charset.forName("UTF-8"))).trim();
        i += 120;

        String paisLastName = (new String(data, i,120, Charset.forName("UTF-8"))).trim();
        i += 120;

        String maeFirstName = (new String(data, i,120, Charset.forName("UTF-8"))).trim();
        i += 120;

        String maeLastName = (new String(data, i,120, Charset.forName("UTF-8"))).trim();
        i += 120;

        String issuanceLocation = (new String(data, i,18, Charset.forName("UTF-8"))).trim();
        i += 18;

        String nationality = (new String(data, i,22, Charset.forName("UTF-8"))).trim();
        i += 22;

        String issuerEntity = (new String(data, i,18, Charset.forName("UTF-8"))).trim();
        i += 18;

        String observations = (new String(data, i,120, Charset.forName("UTF-8"))).trim();
        i += 120;

        String height = (new String(data, i,30, Charset.forName("UTF-8"))).trim();
        i += 30;

        String paisIssueDate = (new String(data, i,30, Charset.forName("UTF-8"))).trim();
        i += 30;

        String maeIssueDate = (new String(data, i,30, Charset.forName("UTF-8"))).trim();
        i += 30;

        byte[] duc = Arrays.copyOfRange(data, i, 1503);

        CardType type = CardType.cartaoCidadao;
    }

    @Override
    public String toString() {
        return "SMARTCARD DATA: Name - " + name + " ;; Identity - " + alias;
    }

}
