/*
 * Static helpers that do one read or one write on a MIFARE Ultralight tag, starting at page 4.
 * Each helper gets the tag technology, connects, performs its single operation and closes in a
 * finally block. I/O errors are logged rather than thrown, so writeTag fails silently and readTag
 * returns null.
 */
package com.obnolin.electricitymeternfc.utils;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.util.Log;

import java.io.IOException;

public class MifareUltralightTagTester {
    private static final String TAG = MifareUltralightTagTester.class.getSimpleName();
    public static void writeTag(Tag tag, byte[] data) {

        MifareUltralight mifare = MifareUltralight.get(tag);
        try {
            mifare.connect();
            // MifareUltralight.writePage writes exactly one 4-byte page, so data must be 4 bytes
            // long.
            mifare.writePage(4, data);
        } catch (IOException e) {
            Log.e(TAG, "IOException while writing MifareUltralight...", e);
        } finally {
            try {
                mifare.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException while closing MifareUltralight...", e);
            }
        }
    }

    public static byte[] readTag(Tag tag) {

        MifareUltralight mifare = MifareUltralight.get(tag);
        try {
            mifare.connect();
            // readPages returns 16 bytes, covering pages 4 to 7; the finally block closes the tag
            // after this value is computed and before it is returned.
            return mifare.readPages(4);
        } catch (IOException e) {
            Log.e(TAG, "IOException while reading MifareUltralight message...", e);
        } finally {
            if (mifare != null) {
                try {
                    mifare.close();
                }
                catch (IOException e) {
                    Log.e(TAG, "Error closing tag...", e);
                }
            }
        }
        // Reached only after an IOException, so a null result means the read failed.
        return null;
    }
}
