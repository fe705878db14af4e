package emv.card.reader;

/**
 * Card constants to communicate with cards
 */
public interface CardConstants
{

    // Header of the command that selects an AID
    byte[] header = new byte[] {};

}
