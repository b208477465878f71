/*
 * Wraps an NfcA connection for a tag driven with plain NfcA frames; unlike FM328DMTech it sends no
 * RATS, so connect only opens NfcA and close only closes it. compatibilityWrite sends a write as
 * two frames, fastRead fetches a range of 4-byte pages in one frame, and pwdAuth sends a 4-byte
 * password and returns the 2-byte reply. Each command goes through the shared mNfcA, logs both
 * directions, and throws IOException on an empty reply or a first byte equal to NAK before
 * applying its own ACK or length check.
 */
package com.obnolin.electricitymeternfc.utils;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

public class FM328TMTech implements TagTechnology {

    private static final String TAG = "nfc_tag";

    // 快速读
    static final byte TM_CMD_FAST_READ = 0x3A;


    static final byte TM_CMD_COMPATIBILITY_WRITE = (byte)0xA0;
    static final byte TM_CMD_PWD_AUTH = 0x1B;



    /**
     * PAGE_SIZE and PWD_SIZE are not read by this class; the password and data checks use
     * BLOCK_SIZE instead.
     */
    static final int PAGE_SIZE = 64;
    static final int PWD_SIZE = 4;

    static final byte FM_IC_MANUFACTURER_ID = 0x1D;
    static final byte ACK = 0x0A;
    static final byte NAK = -78;

    /**
     * Four bytes per page in fastRead replies; also the length compatibilityWrite and pwdAuth
     * demand of their input.
     */
    static final int BLOCK_SIZE = 4;
    static final int PACK_SIZE = 2;
    static final byte[] ISO_4_CMD_RATS = new byte[]{(byte) 0xe0, (byte) 0x80};

    /**
     * The one connection all commands use; it must be connected before any command method is
     * called.
     */
    NfcA mNfcA;

    /**
     * Returns null when the tag lacks NfcA or its UID is shorter than two bytes.
     */
    public static FM328TMTech get(Tag tag) {
        if (!Arrays.asList(tag.getTechList()).contains("android.nfc.tech.NfcA")) {
            return null;
        }
        Log.d(TAG, "Atag txrxsize" + NfcA.get(tag).getMaxTransceiveLength());

        if (tag.getId().length < 2) {
            Log.e(TAG, "Incorrect UID length");
            return null;
        }
        return new FM328TMTech(NfcA.get(tag));
    }

    private FM328TMTech( NfcA tech ) {
        this.mNfcA = tech;
    }

    /**
     * Two lowercase hex digits per byte; a null array throws NullPointerException.
     */
    String toHexString(byte[] bb) {
        String ret = new String();
        for(int i=0; i<bb.length; i++) {
            ret += String.format( "%02x", bb[i]);
        }
        return ret;
    }

    /**
     * Integer division, then +1: fwi = 4 gives 65536 / 13560 = 4, so 5 ms.
     */
    int fwiToMilliseconds(int fwi) {
        /* 2^FWI*4096/(13.56 MHz), rounded up */
        return ((1<<fwi) * 4096 / 13560) + 1;
    }



    @Override
    public void connect() throws IOException {
        mNfcA.connect();
    }

    @Override
    public void close() throws IOException {
        mNfcA.close();
    }

    public void setTimeout(int timeout) throws IOException {
        mNfcA.setTimeout(timeout);
    }

    @Override
    public Tag getTag() {
        return mNfcA.getTag();
    }

    @Override
    public boolean isConnected() {
        return mNfcA.isConnected();
    }

    @Override
    public void reconnect() throws IOException {
        mNfcA.reconnect();
    }


    /**
     * Both frames must be answered with ACK; if the first fails, the data frame is never sent.
     */
    public void compatibilityWrite(int pageAddr, byte[] chipPWD) throws IOException {
        if ( null == chipPWD || chipPWD.length != BLOCK_SIZE) {
            throw new IOException("invalid data.length");
        }
        byte[] cmd_part_1 = new byte[2];
        cmd_part_1[0] = TM_CMD_COMPATIBILITY_WRITE;
        // Only the low 8 bits of pageAddr reach the tag.
        cmd_part_1[1] = (byte)pageAddr;
        Log.d(TAG, "Transmitting P [COMPATIBILITY WRITE(A0h)] - Part1" + toHexString(cmd_part_1));

        byte[] tagResponse_part_1 = mNfcA.transceive(cmd_part_1);
        Log.d(TAG, "Received:" + toHexString(tagResponse_part_1));

        if (null == tagResponse_part_1 || tagResponse_part_1.length == 0) {
            throw new IOException("CompatibilityWrite failed - Part1: NULL response");
        }

        if ( tagResponse_part_1[0] == NAK ) {
            throw new IOException("CompatibilityWrite failed - Part1: NAK response");

        }

        if ( tagResponse_part_1[0] != ACK ) {
            throw new IOException("CompatibilityWrite failed - Part1: Unknown response");
        }

        /* P with
            Data    16    X (4 data byte + 12 filled byte)
        */
        byte[] cmd_part_2 = new byte[16];
        // The data frame is always 16 bytes: the 4 given bytes followed by 12 zero bytes.
        Arrays.fill(cmd_part_2, (byte)0);
        System.arraycopy(chipPWD, 0, cmd_part_2, 0 ,BLOCK_SIZE);
        Log.d(TAG, "Transmitting P [COMPATIBILITY WRITE(A0h)] - Part2" + toHexString(cmd_part_2));

        byte[] tagResponse_part_2 = mNfcA.transceive(cmd_part_2);
        Log.d(TAG, "Received:" + toHexString(tagResponse_part_2));

        if (null == tagResponse_part_2 || tagResponse_part_2.length == 0) {
            throw new IOException("CompatibilityWrite failed - Part2: NULL response");
        }

        if ( tagResponse_part_2[0] == NAK ) {
            throw new IOException("CompatibilityWrite failed - Part2: NAK response");

        }

        if ( tagResponse_part_2[0] != ACK ) {
            throw new IOException("CompatibilityWrite failed - Part2: Unknown response");
        }

    }

    /**
     * Both addresses are inclusive, and endAddr must be strictly greater, so one call covers at
     * least two pages.
     */
    public byte[] fastRead( int startAddr, int endAddr ) throws IOException {

        if ( endAddr <= startAddr ) {
            throw new IOException("invalid param");
        }

        byte[] cmd = new byte[3];
        cmd[0] = TM_CMD_FAST_READ;
        // The range check runs on the ints, but only the low 8 bits of each address are sent.
        cmd[1] = (byte)startAddr;
        cmd[2] = (byte)endAddr;
        Log.d(TAG, "Transmitting P [FAST READ (3Ah)]" + toHexString(cmd));

        byte[] tagResponse = mNfcA.transceive(cmd);
        Log.d(TAG, "Received:" + toHexString(tagResponse));

        if (null == tagResponse || tagResponse.length == 0) {
            throw new IOException("FM24NC128Tx EEPROM read failed : NULL response");
        }

        if ( tagResponse[0] == NAK ) {
            throw new IOException("FM24NC128Tx EEPROM read failed : NAK response");
        }

        // The reply holds BLOCK_SIZE (4) bytes for each page from startAddr to endAddr.
        if ( tagResponse.length != (endAddr - startAddr + 1) * BLOCK_SIZE ) {
            throw new IOException("FM24NC128Tx EEPROM read failed : Incorrect length response");
        }

        return tagResponse;
    }

    /**
     * Sends the command byte plus 4 password bytes and returns the reply only if it is exactly
     * PACK_SIZE (2) bytes.
     */
    public byte[] pwdAuth(byte[] chipPWD) throws IOException {
        if ( null == chipPWD || chipPWD.length != BLOCK_SIZE) {
            throw new IOException("FM24NC128Tx PWD_Auth failed : Invalid pwd length");
        }

        byte[] cmd = new byte[5];
        cmd[0] = TM_CMD_PWD_AUTH;
        System.arraycopy(chipPWD, 0, cmd, 0x01 ,chipPWD.length);

        Log.d(TAG, "Transmitting P [PWD_AUTH (1Bh)]" + toHexString(cmd));

        byte[] tagResponse = mNfcA.transceive(cmd); // expected return 2-byte PACK / NAK
        Log.d(TAG, "Received:" + toHexString(tagResponse));

        if (null == tagResponse || tagResponse.length == 0) {
            throw new IOException("FM24NC128Tx PWD_Auth failed : NULL response");
        }

        // NAK is tested before length, so a one-byte NAK reports as NAK.
        if ( tagResponse[0] == NAK ) {
            throw new IOException("FM24NC128Tx PWD_Auth failed : NAK response");
        }

        if ( tagResponse.length != PACK_SIZE ) {
            throw new IOException("FM24NC128Tx PWD_Auth failed : Incorrect length response");
        }

        return tagResponse;
    }
}
