package com.obrarel.ekyc110.nfc;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

import stubs.chip.PassportChip;

/**
 * Puts the passport chip stand-in behind IsoDep: what the reader transceives goes to the chip lying on the phone.
 */
@Implements(IsoDep.class)
public class ShadowChipIsoDep extends ShadowIsoDep {

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        PassportChip chip = PassportChip.onReader();
        if (chip == null) {
            throw new TagLostException();
        }
        return chip.transceive(data);
    }
}
