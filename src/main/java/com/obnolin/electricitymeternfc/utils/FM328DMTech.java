/*
 * Wraps an NfcA connection to drive the tag with one-frame commands: reading and writing 64-byte
 * pages, authenticating with a 4-byte password, and reading or writing two lock areas. get checks
 * the tag and builds the wrapper. connect opens NfcA and sends RATS before any command, and close
 * sends S(DESELECT) and then disconnects. Each command puts its code in the first frame byte,
 * sends it with transceive on the shared mNfcA and logs both directions. An empty reply, or a
 * first byte equal to NAK, becomes an IOException; writes and authentication also require ACK,
 * while reads return the reply as received.
 */
package com.obnolin.electricitymeternfc.utils;

import android.annotation.SuppressLint;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

public class FM328DMTech implements TagTechnology {

    private static final String TAG = "nfc_tag";

    static final byte DM_CMD_RF_PWD_AUTH = 0x40;

    static final byte DM_CMD_READ_64B = 0x51;  //读 64B

    static final byte DM_CMD_WRITE_64B = 0x54;  //写 64B


    static final byte DM_CMD_WRITE_RF_DATA_RD_LOCK = 0x7F;

    static final byte DM_CMD_WRITE_RF_DATA_WR_LOCK = 0x7E;


    static final byte DM_CMD_READ_RF_DATA_RD_LOCK = 0x6A;
    static final byte DM_CMD_READ_RF_DATA_WR_LOCK = 0x6C;


    /**
     * readPage requires a reply of exactly this many bytes, and writePage sends exactly this many
     * data bytes.
     */
    static final int PAGE_SIZE = 64;
    static final int PWD_SIZE = 4;

    static final byte FM_IC_MANUFACTURER_ID = 0x1D;
    /**
     * ACK and NAK are compared only with the first byte of a reply; NAK is a signed byte, so it is
     * written as a negative value.
     */
    static final byte ACK = 0x0A;
    static final byte NAK = -78;

    static final int BLOCK_SIZE = 4;
    static final int PACK_SIZE = 2;
    /**
     * Sent by activateLayer4 right after the NfcA connection opens.
     */
    static final byte[] ISO_4_CMD_RATS = new byte[]{(byte) 0xe0, (byte) 0x80};

    /**
     * The one connection every method sends through; its open or closed state is the state of this
     * wrapper.
     */
    NfcA mNfcA;

    @SuppressLint("LongLogTag")
    public static FM328DMTech get(Tag tag) {
        // Returns null rather than throwing when the tag lacks NfcA, so callers must check the
        // result.
        if (!Arrays.asList(tag.getTechList()).contains("android.nfc.tech.NfcA")) {
            return null;
        }
        Log.d(TAG, "Atag txrxsize" + NfcA.get(tag).getMaxTransceiveLength());

        // A UID shorter than two bytes is also rejected with null, after the log line has already
        // queried NfcA.
        if (tag.getId().length < 2) {
            Log.e(TAG, "Incorrect UID length");
            return null;
        }
        return new FM328DMTech(NfcA.get(tag));
    }

    private FM328DMTech( NfcA tech ) {
        this.mNfcA = tech;
    }

    /**
     * Two lowercase hex digits per byte, e.g. {0x51, 0x0A} gives "510a"; a null array throws
     * NullPointerException.
     */
    String toHexString(byte[] bb) {
        String ret = new String();
        for(int i=0; i<bb.length; i++) {
            ret += String.format( "%02x", bb[i]);
        }
        return ret;
    }

    /**
     * Computes 2^fwi * 4096 / 13560 with integer division, then adds 1: fwi = 4 gives 65536 /
     * 13560 = 4, so 5 ms; fwi = 0 gives 1 ms. The int product stays in range only for fwi up to
     * 18.
     */
    int fwiToMilliseconds(int fwi) {
        /* 2^FWI*4096/(13.56 MHz), rounded up */
        return ((1<<fwi) * 4096 / 13560) + 1;
    }

    /* Activate the NfcA layer into the Layer 4 */
    private void activateLayer4() throws IOException {
        byte[] tagResponse = null;

        /* send RATS command */
        Log.e(TAG, "Transmitting RATS: " + toHexString(ISO_4_CMD_RATS));
        // The RATS exchange runs under whatever timeout NfcA has at that moment, because the 50 ms
        // timeout is set only after it.
        tagResponse = mNfcA.transceive(ISO_4_CMD_RATS);
        // The ATS is only logged; no field of it is read, and the timeout that follows is a fixed
        // 50 ms.
        Log.e(TAG, "Received ATS: " + toHexString(tagResponse));


        /* configure frame waiting timeout */
        mNfcA.setTimeout(50);
    }


    @Override
    public void connect() throws IOException {
        mNfcA.connect();
        // RATS must follow connect, since transceive needs an open NfcA connection; a failure here
        // propagates and leaves NfcA connected.
        activateLayer4();
    }

    @Override
    public void close() throws IOException {
        /* Send S(DESELECT), and ignore the response */
        byte[] cmd = {(byte)0xc2};

        Log.d(TAG, "Transmitting S(DESELECT): " + toHexString(cmd));
        // Any IOException from DESELECT is swallowed so that mNfcA.close is still reached.
        try {
            byte[] tagResponse = mNfcA.transceive(cmd);
            Log.d(TAG, "Received S(DESELECT) response: " + toHexString(tagResponse));
        } catch (IOException e) {
            // ignore the response
        }
        /* disconnect */
        mNfcA.close();
    }

    /**
     * Replaces the 50 ms timeout set during connect.
     */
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
     * Sends the bare command byte; the reply is returned whole, with no length or ACK check.
     */
    public byte[] readRFDataRDLock( ) throws IOException {
        byte[] cmd = new byte[1];
        cmd[0] = DM_CMD_READ_RF_DATA_RD_LOCK;
        Log.d(TAG, "Transmitting P [READ_RF_DATA_RD_LOCK (6Ah)]" + toHexString(cmd));

        byte[] tagResponse = mNfcA.transceive(cmd);
        Log.d(TAG, "Received:" + toHexString(tagResponse));

        if (null == tagResponse || tagResponse.length == 0) {
            throw new IOException("FM24NC128Tx READ_RF_DATA_RD_LOCK failed : NULL response");
        }

        if ( tagResponse[0] == NAK ) {
            throw new IOException("FM24NC128Tx READ_RF_DATA_RD_LOCK failed : NAK response");
        }

        return tagResponse;
    }


    /**
     * Same exchange as readRFDataRDLock with the WR lock command code.
     */
    public byte[] readRFDataWRLock( ) throws IOException {
        byte[] cmd = new byte[1];
        cmd[0] = DM_CMD_READ_RF_DATA_WR_LOCK;
        Log.d(TAG, "Transmitting P [READ_RF_DATA_WR_LOCK (6Ch)]" + toHexString(cmd));

        byte[] tagResponse = mNfcA.transceive(cmd);
        Log.d(TAG, "Received:" + toHexString(tagResponse));

        if (null == tagResponse || tagResponse.length == 0) {
            throw new IOException("FM24NC128Tx READ_RF_DATA_WR_LOCK failed : NULL response");
        }

        if ( tagResponse[0] == NAK ) {
            throw new IOException("FM24NC128Tx READ_RF_DATA_WR_LOCK failed : NAK response");
        }

        return tagResponse;
    }


    public void writeRFDataRDLock(byte[] pwd) throws IOException {
        // command byte followed by up to 32 data bytes
        byte[] cmd = new byte[33];
        cmd[0] = DM_CMD_WRITE_RF_DATA_RD_LOCK;
        // The frame is always 33 bytes: a pwd shorter than 32 bytes leaves trailing zeros, and a
        // longer one throws ArrayIndexOutOfBoundsException.
        System.arraycopy(pwd, 0, cmd, 0x01 ,pwd.length);


        Log.d(TAG, "Transmitting P [WRITE_RF_DATA_RD_LOCK (7Fh)]" + toHexString(cmd));

        byte[] tagResponse = mNfcA.transceive(cmd);
        Log.d(TAG, "Received:" + toHexString(tagResponse));

        if (null == tagResponse || tagResponse.length == 0) {
            throw new IOException("FM24NC128Tx WRITE_RF_DATA_RD_LOCK failed : NULL response");
        }

        if ( tagResponse[0] == NAK ) {
            throw new IOException("FM24NC128Tx WRITE_RF_DATA_RD_LOCK failed : NAK response");
        }

        // Any first byte other than NAK or ACK is reported as an unknown response.
        if ( tagResponse[0] != ACK ) {
            throw new IOException("FM24NC128Tx WRITE_RF_DATA_RD_LOCK failed : Unknown response");
        }
    }


    /**
     * Same frame layout and reply checks as writeRFDataRDLock, with the WR lock command code.
     */
    public void writeRFDataWRLock(byte[] pwd) throws IOException {
        byte[] cmd = new byte[33];
        cmd[0] = DM_CMD_WRITE_RF_DATA_WR_LOCK;

        System.arraycopy(pwd, 0, cmd, 0x01 ,pwd.length);

        Log.d(TAG, "Transmitting P [WRITE_RF_DATA_WR_LOCK (7Eh)]" + toHexString(cmd));

        byte[] tagResponse = mNfcA.transceive(cmd);
        Log.d(TAG, "Received:" + toHexString(tagResponse));

        if (null == tagResponse || tagResponse.length == 0) {
            throw new IOException("FM24NC128Tx WRITE_RF_DATA_WR_LOCK failed : NULL response");
        }

        if ( tagResponse[0] == NAK ) {
            throw new IOException("FM24NC128Tx WRITE_RF_DATA_WR_LOCK failed : NAK response");
        }

        if ( tagResponse[0] != ACK ) {
            throw new IOException("FM24NC128Tx WRITE_RF_DATA_WR_LOCK failed : Unknown response");
        }
    }


    /**
     * Frame is the command byte plus exactly PWD_SIZE (4) password bytes; success needs ACK as the
     * first reply byte.
     */
    public void rfPWDAuth(byte[] pwd) throws IOException {
        if ( null == pwd || pwd.length != PWD_SIZE) {
            throw new IOException("invalid pwd.length");
        }
        byte[] cmd = new byte[5];
        cmd[0]=DM_CMD_RF_PWD_AUTH;
        System.arraycopy(pwd, 0, cmd, 0x01 ,pwd.length);

        Log.d(TAG, "Transmitting P [RF_PWD_AUTH (40h)]" + toHexString(cmd));

        byte[] tagResponse = mNfcA.transceive(cmd);
        Log.d(TAG, "Received:" + toHexString(tagResponse));

        if (null == tagResponse || tagResponse.length == 0) {
            throw new IOException("FM24NC128Tx RF_PWD_Auth failed : NULL response");
        }

        if ( tagResponse[0] == NAK ) {
            throw new IOException("FM24NC128Tx RF_PWD_Auth failed : NAK response");
        }

        if ( tagResponse[0] != ACK ) {
            throw new IOException("FM24NC128Tx RF_PWD_Auth failed : Unknown response");
        }
    }

    public byte[] readPage( int pageAddr ) throws IOException {
        byte[] cmd = new byte[2];
        cmd[0] = DM_CMD_READ_64B;
        // Only the low 8 bits of pageAddr are sent, so 256 addresses the same page as 0.
        cmd[1] = (byte)pageAddr;
        Log.d(TAG, "Transmitting P [READ64B (51h)]" + toHexString(cmd));

        byte[] tagResponse = mNfcA.transceive(cmd);
        Log.d(TAG, "Received:" + toHexString(tagResponse));

        if (null == tagResponse || tagResponse.length == 0) {
            throw new IOException("FM24NC128Tx EEPROM read failed : NULL response");
        }

        // NAK is checked before length so that a one-byte NAK reports as NAK rather than a wrong
        // length.
        if ( tagResponse[0] == NAK ) {
            throw new IOException("FM24NC128Tx EEPROM read failed : NAK response");
        }

        // Any reply other than exactly 64 bytes fails here, e.g. a single ACK byte.
        if ( tagResponse.length != PAGE_SIZE ) {
            throw new IOException("FM24NC128Tx EEPROM read failed : Incorrect length response");
        }

        return tagResponse;
    }

    public void writePage(int pageAddr, byte[] data) throws IOException {
        if ( null == data || data.length != PAGE_SIZE) {
            throw new IOException("invalid data.length");
        }
        // Layout is command, page address byte, then 64 data bytes: 66 bytes in all.
        byte[] cmdbuf = new byte[PAGE_SIZE + 2];
        cmdbuf[0] = DM_CMD_WRITE_64B;
        cmdbuf[1] = (byte) pageAddr;
        System.arraycopy(data, 0, cmdbuf, 2, PAGE_SIZE);

        Log.e(TAG, "Transmitting P [WRITE64B (54h)]" + toHexString(cmdbuf));

        byte[] tagResponse = mNfcA.transceive(cmdbuf);
        Log.e(TAG, "Received:" + toHexString(tagResponse));

        if (null == tagResponse || tagResponse.length == 0) {
            throw new IOException("FM24NC128Tx EEPROM write failed : NULL response");
        }

        if ( tagResponse[0] == NAK ) {
            throw new IOException("FM24NC128Tx EEPROM write failed : NAK response");
        }

        if ( tagResponse[0] != ACK ) {
            throw new IOException("FM24NC128Tx EEPROM write failed : Unknown response");
        }

    }
}
