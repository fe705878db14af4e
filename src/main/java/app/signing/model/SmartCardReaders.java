/*
 * Constant reader-name strings and MAC address prefixes for matching smart card readers.
 */
package app.signing.model;

public class SmartCardReaders {
	
	public static final String[] readerNames = {"FT__", "FeiTian", "Feitian"};
	
	public static final String[] macPrefixes = {"8C:DE:52"};

}
