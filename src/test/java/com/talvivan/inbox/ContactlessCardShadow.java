package com.talvivan.inbox;

import android.nfc.tech.IsoDep;

import com.talvivan.standin.StandInCard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/** The NFC tag's IsoDep: a type A tag with no historical bytes that hands each command to the stand-in card held here. */
@Implements(IsoDep.class)
public class ContactlessCardShadow extends ShadowIsoDep {

    public static StandInCard card;

    @Implementation
    protected byte[] getHistoricalBytes() {
        return new byte[0];
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) {
        return card.answer(command);
    }
}
