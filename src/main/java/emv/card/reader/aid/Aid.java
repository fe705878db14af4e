/*
 * Lists the application identifiers a reader tries, each pairing the bytes placed in a select
 * command with a readable description. CardReader walks values() in declaration order, builds a
 * select command from getAidBytes(), and on the first select it accepts stores getDescription() in
 * its result map and stops trying constants. The position of a constant therefore sets its
 * priority: the numbered constants come first and the two payment system environment entries come
 * last.
 */
package emv.card.reader.aid;

import java.nio.charset.Charset;

/**
 * Known payment application identifiers with their descriptions.
 */
public enum Aid
{
    /**
     * AID_1 is tried before every other constant; a card that accepts it never receives a select
     * for any later constant, including the environment entries at the end.
     */
    AID_1(
        new byte[] {},
        "Visa International United States VISA Debit/Credit (Classic) Standard/Gold VISA credit card"),
    AID_2(
        new byte[] {},
        "Visa International United States VISA Credit"),
    AID_3(
        new byte[] {},
        "Visa International United States VISA Debit"),
    AID_4(
        new byte[] {},
        "Visa International United States VISA Electron VISA Electron (Debit)"),
    AID_5(
        new byte[] {},
        "Visa International United States VISA V PAY"),
    AID_6(
        new byte[] {},
        "Visa International United States VISA Interlink VISA Interlink"),
    /**
     * AID_7 and AID_8 carry identical descriptions, so the description CardReader stores cannot
     * tell which of the two was selected.
     */
    AID_7(
        new byte[] {},
        "Visa International United States VISA Specific Visa Specific"),
    AID_8(
        new byte[] {},
        "Visa International United States VISA Specific Visa Specific"),
    AID_9(
        new byte[] {},
        "Visa International United States Domestic Visa Cash Stored Value"),
    AID_10(
        new byte[] {},
        "Visa International United States International Visa Cash Stored Value"),
    AID_11(
        new byte[] {},
        "Visa International United States VISA Auth, VisaRemAuthen EMV-CAP (DPA) VISA Auth dynamic passcode authentication (DPA). Used by Barclays/HBOS"),
    AID_12(
        new byte[] {},
        "Visa International United States VISA Plus VISA plus"),
    AID_13(
        new byte[] {},
        "Visa International United States VISA Loyalty"),
    AID_14(
        new byte[] {},
        "Visa International United States VISA Proprietary ATM"),
    /**
     * The unicode escapes are turned into the accented character at compile time, so
     * getDescription returns the real character, not the escape text.
     */
    AID_15(
        new byte[] {},
        "Mastercard International United States MasterCard PayPass AEPM (Association Europ\u00e9enne Payez Mobile)"),
    /**
     * AID_16 to AID_19 share one description, so a stored description alone does not show which of
     * these four matched.
     */
    AID_16(
        new byte[] {},
        "Mastercard International United States MasterCard Credit Standard MasterCard"),
    AID_17(
        new byte[] {},
        "Mastercard International United States MasterCard Credit Standard MasterCard"),
    AID_18(
        new byte[] {},
        "Mastercard International United States MasterCard Credit Standard MasterCard"),
    AID_19(
        new byte[] {},
        "Mastercard International United States MasterCard Credit Standard MasterCard"),
    /**
     * AID_20, AID_21, AID_23 and AID_24 share one description, with the same effect as the group
     * above.
     */
    AID_20(
        new byte[] {},
        "Mastercard International United States MasterCard Specific MasterCard Specific"),
    AID_21(
        new byte[] {},
        "Mastercard International United States MasterCard Specific MasterCard Specific"),
    AID_22(
        new byte[] {},
        "Mastercard International United States Maestro (Debit) Maestro (Debit) Card"),
    AID_23(
        new byte[] {},
        "Mastercard International United States MasterCard Specific MasterCard Specific"),
    AID_24(
        new byte[] {},
        "Mastercard International United States MasterCard Specific MasterCard Specific"),
    AID_25(
        new byte[] {},
        "Mastercard International United States Cirrus Mastercard Cirrus (Interbank Network) ATM card only"),
    AID_26(
        new byte[] {},
        "Mastercard International United States SecureCode Auth EMV-CAP Chip Authentication Protocol (CAP). Works with NatWest or SecureCode Aut"),
    AID_27(
        new byte[] {},
        "Mastercard International United States MasterCard PayPass??"),
    AID_28(
        new byte[] {},
        "Switch Card Services Ltd. United Kingdom Maestro UK UK Domestic Maestro - Switch (debit card)"),
    AID_29(
        new byte[] {},
        "Switch Card Services Ltd. United Kingdom Solo UK Domestic Maestro - Switch (debit card)"),
    AID_30(
        new byte[] {},
        "Midland Bank Plc United Kingdom Self Service"),
    /**
     * AID_31, AID_34 and AID_36 share one description.
     */
    AID_31(
        new byte[] {},
        "American Express United Kingdom American Express"),
    AID_32(
        new byte[] {},
        "American Express United Kingdom American Express American Express (Credit/Debit)"),
    AID_33(
        new byte[] {},
        "American Express United Kingdom American Express AEIPS-compliant (A-E contact EMV) payment application"),
    AID_34(
        new byte[] {},
        "American Express United Kingdom American Express"),
    AID_35(
        new byte[] {},
        "American Express United Kingdom ExpressPay"),
    AID_36(
        new byte[] {},
        "American Express United Kingdom American Express"),
    AID_37(
        new byte[] {},
        "LINK Interchange Network Ltd United Kingdom Link / American Express Link (UK) ATM Network, or AMEX (Portugal?)"),
    /**
     * The escaped quotes become literal double quote characters in the description.
     */
    AID_38(
        new byte[] {},
        "Groupement des Cartes Bancaires \"CB\" France Cartes Bancaire EMV Card Groupement des Cartes Bancaires (France)"),
    /**
     * AID_39 to AID_42 share one description, so a match among them is indistinguishable by text.
     */
    AID_39(
        new byte[] {},
        "Groupement des Cartes Bancaires \"CB\" France"),
    AID_40(
        new byte[] {},
        "Groupement des Cartes Bancaires \"CB\" France"),
    AID_41(
        new byte[] {},
        "Groupement des Cartes Bancaires \"CB\" France"),
    AID_42(
        new byte[] {},
        "Groupement des Cartes Bancaires \"CB\" France"),
    AID_43(
        new byte[] {},
        "JCB CO., LTD. Japan JCB Japan Credit Bureau"),
    AID_44(
        new byte[] {},
        "JCB CO., LTD. Japan JCB J Smart Credit Japan Credit Bureau"),
    AID_45(
        new byte[] {},
        "Soci\u00e9t\u00e9 Europ\u00e9enne de Monnaie Electronique SEME France Moneo"),
    AID_46(
        new byte[] {},
        "Oberthur Technologies France Visa AEPN"),
    AID_47(
        new byte[] {},
        "Visa USA United States Debit Card Bank of America Debit Card"),
    AID_48(
        new byte[] {},
        "Visa USA United States Debit Card Schwab Bank Debit Card"),
    AID_49(
        new byte[] {},
        "PBS Danmark A/S Denmark Dankort (VISA GEM Vision) Danish domestic debit card"),
    AID_50(
        new byte[] {},
        "Associazione Bancaria Italiana Italy PagoBANCOMAT CoGeBan Consorzio BANCOMAT (Italian domestic debit card)"),
    AID_51(
        new byte[] {},
        "Diners Club International Ltd. United States Discover Discover Card"),
    AID_52(
        new byte[] {},
        "Diners Club International Ltd. United States Discover Discover Debit Common Card"),
    AID_53(
        new byte[] {},
        "Banrisul - Banco do Estado do Rio Grande do SUL - S.A. Brazil Banricompras Debito Banrisul (Brazil)"),
    AID_54(
        new byte[] {},
        "Financial Information Service Co. Ltd. Taiwan BAROC Financial Application Taiwan The Bankers Association of the Republic of China"),
    AID_55(
        new byte[] {},
        "Post Office Limited United Kingdom UK Post Office Account card"),
    AID_56(
        new byte[] {},
        "Saudi Arabian Monetary Agency (SAMA) Kingdom of Saudi Arabia SPAN (M/Chip) SPAN2 (Saudi Payments Network) - Saudi Arabia domestic credit/debit card (Saudi Arabia Monetary Agency)"),
    AID_57(
        new byte[] {},
        "Saudi Arabian Monetary Agency (SAMA) Kingdom of Saudi Arabia SPAN (VIS) SPAN2 (Saudi Payments Network) - Saudi Arabia domestic credit/debit card (Saudi Arabia Monetary Agency)"),
    AID_58(
        new byte[] {},
        "Interac Association Canada INTERAC Canadian domestic credit/debit card"),
    AID_59(
        new byte[] {},
        "Currence Holding/PIN BV The Netherlands Currence PuC"),
    AID_60(
        new byte[] {},
        "Currence Holding/PIN BV The Netherlands Chipknip"),
    AID_61(
        new byte[] {},
        "Euro Alliance of Payment Schemes s.c.r.l. - EAPS Belgium Girocard EAPS ZKA (Germany)"),
    AID_62(
        new byte[] {},
        "Interswitch Limited Nigeria InterSwitch Verve Card Nigerian local switch company"),
    AID_63(
        new byte[] {},
        "eTranzact Nigeria Etranzact Genesis Card Nigerian local switch company"),
    AID_64(
        new byte[] {},
        "eTranzact Nigeria Etranzact Genesis Card 2 Nigerian local switch company"),
    AID_65(
        new byte[] {},
        "Google United States GOOGLE_PAYMENT_AID"),
    AID_66(
        new byte[] {},
        "RuPay India RuPay RuPay (India)"),
    AID_67(
        new byte[] {},
        "MasterCard International United States Maestro TEST Used for development"),
    AID_68(
        new byte[] {},
        "ZKA Germany Girocard ZKA Girocard (Geldkarte) (Germany)"),
    /**
     * The leading space is part of the description and is returned unchanged by getDescription.
     */
    AID_69(
        new byte[] {},
        " The Netherlands ? (Netherlands)"),
    AID_70(
        new byte[] {},
        "Bankaxept Norway Bankaxept Norwegian domestic debit card"),
    AID_71(
        new byte[] {},
        " BRADESCO Brazilian Bank Banco Bradesco"),

    /**
     * These bytes come from encoding a string as US-ASCII, one byte per character, unlike the
     * literal arrays above; US-ASCII is a charset every Java platform must support, so the lookup
     * does not fail when the enum is initialized.
     */
    PSE("".getBytes(Charset.forName("US-ASCII")),
        "PSE (1PAY.SYS.DDF01) Payment System Environment"),

    /**
     * Declared last, so it is selected only after every earlier constant has been tried and
     * refused.
     */
    PSE_CONTACTLESS("".getBytes(Charset.forName("US-ASCII")),
        "PSE (2PAY.SYS.DDF01) Payment System Environment (Contactless)");

    /**
     * CardReader.buildCommand places these bytes after the header and writes their length as a
     * single byte, so the array length has to fit in one byte; for a 7 byte array the command is
     * header length + 1 + 7 bytes long with 0x07 as the length byte.
     */
    private final byte[] aidBytes;

    /**
     * CardReader puts this text into its map under one fixed key; because the loop stops after the
     * first accepted select, only one description ends up in the map.
     */
    private final String description;

    /**
     * Enum constructors are implicitly private, so the constants above are the only instances and
     * both fields are set once here.
     */
    Aid(final byte[] aidBytes, final String description)
    {
        this.description = description;
        this.aidBytes = aidBytes;

    }

    public byte[] getAidBytes()
    {
        // Returns the field's own array rather than a copy, so a caller that writes into it
        // changes the bytes used by every later select for this constant.
        return aidBytes;
    }

    public String getDescription()
    {
        return this.description;
    }
}
