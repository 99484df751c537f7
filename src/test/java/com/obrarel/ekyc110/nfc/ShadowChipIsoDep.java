package com.obrarel.ekyc110.nfc;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

import stubs.chip.PassportChip;

/**
 * Puts the passport chip stand-in behind IsoDep: what the reader transceives goes to the chip placed on the phone.
 */
@Implements(IsoDep.class)
public class ShadowChipIsoDep extends ShadowIsoDep {

    private static PassportChip chip;

    /** Lays the chip on the reader and returns the tag the system would dispatch for it. */
    public static Tag place(PassportChip passportChip) {
        chip = passportChip;
        chip.reset();
        return Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{3}, new Bundle[]{new Bundle()}, 1L);
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        if (chip == null) {
            throw new TagLostException();
        }
        return chip.transceive(data);
    }
}
