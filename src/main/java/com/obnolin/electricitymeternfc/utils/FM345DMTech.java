/*
 * Wraps an Android NfcA connection so a tag can be driven by two-byte vendor commands that begin
 * with 0x40. Callers obtain an instance from get(), call connect() (opens NfcA, sends RATS, sets a
 * 50 ms timeout), then issue the read, write, password or lock commands, and finish with close()
 * (sends DESELECT, then closes NfcA). Every command goes through the one shared mNfcA: it builds a
 * byte frame, transceives it, logs both directions as hex, and throws IOException on an empty
 * response or an exact two-byte NAK. Write-type commands also require ACK as the first response
 * byte.
 */
package com.obnolin.electricitymeternfc.utils;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

public class FM345DMTech implements TagTechnology {
    private static final String TAG = "FM24NC512Tx";

    /**
     * The single connection that every method forwards to; only the constructor sets it.
     */
    NfcA mNfcA;

    static final byte[] DM_CMD_READ_RF_DATA_RD_LOCK = {0x40, 0x65};            // HW ReadRFDataRdLock
    static final byte[] DM_CMD_READ_RF_DATA_WR_LOCK = {0x40, 0x63};            // HW  ReadRFDataWrLock
    static final byte[] DM_CMD_WRITE_RF_DATA_RD_LOCK = {0x40, 0x66};            // HW  WriteRFDataRdLock
    static final byte[] DM_CMD_WRITE_RF_DATA_WR_LOCK = {0x40, 0x64};            // HW  WriteRFDataWrLock
    static final byte[] DM_CMD_RF_PWD_AUTH = {0x40, 0x61};            //HW RFDATAPWDAUTH


    static final byte[] DM_CMD_READ = {0x40, 0x03};            // HW READ
    static final byte[] DM_CMD_WRITE = {0x40, 0x02};            // HW WRITE

    static final int BLOCK_SIZE = 4;
    static final int PAGE_SIZE = 128;
    /**
     * rfPWDAuth rejects any password whose length is not exactly this.
     */
    static final int PWD_SIZE = 4;
    /**
     * Exact number of address bytes that read and write place right after the command.
     */
    static final int P1P2_LEN = 2;

    static final byte FM_IC_MANUFACTURER_ID = 0x1D;
    /**
     * Only the first byte of a write or auth response is compared with this, so a longer response
     * that starts with it still counts as success.
     */
    static final byte ACK = 0x0A;
    /**
     * A response is taken as NAK only when it is exactly these two bytes; a longer response that
     * starts with them passes the NAK checks.
     */
    static final byte[] NAK = {(byte) 0xB2, (byte) 0xB2};
    static final byte[] ISO_4_CMD_RATS = {(byte) 0xE0, (byte) 0x80};
    static final byte[] DESELECT = {(byte) 0xC2};


    /**
     * Private, so instances come only from get(), after it has checked the tag.
     */
    private FM345DMTech(
            NfcA nfcOfTag) {

        mNfcA = nfcOfTag;
    }

    /** Helper for printing debugging info. */
    String toHexString(byte[] bytes) {
        // Formats each byte as two lowercase hex digits, for example {0x40, 0x65} becomes "4065";
        // the formatter treats a negative byte as unsigned, so (byte) 0xB2 gives "b2".
        String s = new String();
        for (int i = 0; i < bytes.length; i++) {
            s += String.format("%02x", bytes[i]);
        }
        return s;
    }

    //**************************************************************************
    //**    FwiToMilliseconds
    //**************************************************************************
    int fwiToMilliseconds(int fwi) {
        // Integer arithmetic that truncates before adding 1, for example fwi 4 gives 16*4096/13560
        // = 4, plus 1 = 5 ms, and fwi 0 gives 1 ms; from fwi 19 upward the product no longer fits
        // in an int.
        return (1 << fwi) * 4096 / 13560 + 1;
    }

    private void activateLayer4() throws IOException {
        Log.d(TAG, "Transmitting RATS: " + toHexString(ISO_4_CMD_RATS));
        // The ATS reply is only logged; none of its fields are applied to the connection.
        byte[] atsInfo = mNfcA.transceive(ISO_4_CMD_RATS);
        Log.d(TAG, "Received ATS: " + toHexString(atsInfo));

        // Fixed timeout; the FWI from the ATS is not parsed
        int timeoutMs = 50;
        // This timeout stays in force for every later transceive until setTimeout replaces it.
        mNfcA.setTimeout(timeoutMs);
    }

    public void connect()
            throws IOException {

        Log.d(TAG, "Connecting Tag");

        // NfcA has to be connected before the RATS exchange in activateLayer4 can transceive.
        mNfcA.connect();

        activateLayer4();
    }


    public void close()
            throws IOException {
        Log.d(TAG, "Transmitting S(DESELECT): " + toHexString(DESELECT));
        // A DESELECT failure is swallowed so that mNfcA.close() below still runs.
        try {
            byte[] desRsp = mNfcA.transceive(DESELECT);
            Log.d(TAG, "Received S(DESELECT) response: " + toHexString(desRsp));
        } catch (IOException e) {
                    /* Ignore IO exceptions */
        }

        mNfcA.close();
    }

    /**
     * connect() sets 50 ms after opening the link, so call this after connect for the value to
     * take effect.
     */
    public void setTimeout(int timeout) throws IOException {
        mNfcA.setTimeout(timeout);
    }

    public Tag getTag() {
        return mNfcA.getTag();
    }

    public boolean isConnected() {
        return mNfcA.isConnected();
    }

    /**
     * Reconnects NfcA only; RATS is not sent again, unlike in connect().
     */
    @Override
    public void reconnect() throws IOException {
        mNfcA.reconnect();
    }


    /**
     * Returns the raw response unchanged once the empty and NAK cases have been ruled out.
     */
    public byte[] readRFDataRDLock()
            throws IOException {
        Log.d(TAG, "Transmitting P [DM_CMD_INS_READ_RF_DATA_RD_LOCK (65h)]" + toHexString(DM_CMD_READ_RF_DATA_RD_LOCK));
        byte[] resp = mNfcA.transceive(DM_CMD_READ_RF_DATA_RD_LOCK);
        Log.d(TAG, "Received:" + toHexString(resp));
        if (resp == null || resp.length == 0)
            throw new IOException("FM24NC512Tx READ_RF_DATA_RD_LOCK failed : NULL response");
        if (resp.length == NAK.length && resp[0] == NAK[0] && resp[1] == NAK[1])
            throw new IOException("FM24NC512Tx READ_RF_DATA_RD_LOCK failed : NAK response");
        return resp;
    }

    public byte[] readRFDataWRLock()
            throws IOException {
        Log.d(TAG, "Transmitting P [READ_RF_DATA_WR_LOCK (63h)]" + toHexString(DM_CMD_READ_RF_DATA_WR_LOCK));
        byte[] resp = mNfcA.transceive(DM_CMD_READ_RF_DATA_WR_LOCK);
        Log.d(TAG, "Received:" + toHexString(resp));
        if (resp == null || resp.length == 0)
            throw new IOException("FM24NC512Tx READ_RF_DATA_WR_LOCK failed : NULL response");
        if (resp.length == NAK.length && resp[0] == NAK[0] && resp[1] == NAK[1])
            throw new IOException("FM24NC512Tx READ_RF_DATA_WR_LOCK failed : NAK response");
        return resp;
    }

    //0x66 WriteRFDataRdLock
    public void writeRFDataRDLock(byte[] data)
            throws IOException {
        // Fixed-size frame: command followed by the data, zero-padded
        byte[] composite = new byte[34];
        System.arraycopy(DM_CMD_WRITE_RF_DATA_RD_LOCK, 0, composite, 0, DM_CMD_WRITE_RF_DATA_RD_LOCK.length);
        // Up to 32 data bytes fit after the two command bytes; more makes arraycopy throw
        // IndexOutOfBoundsException, and fewer leave zeros because the frame is always 34 bytes.
        System.arraycopy(data, 0, composite, DM_CMD_WRITE_RF_DATA_RD_LOCK.length, data.length);

        Log.d(TAG, "Transmitting P [WRITE_RF_DATA_RD_LOCK (66h)]" + toHexString(composite));
        byte[] resp = mNfcA.transceive(composite);
        Log.d(TAG, "Received:" + toHexString(resp));
        if (resp == null || resp.length == 0)
            throw new IOException("FM24NC512Tx WRITE_RF_DATA_RD_LOCK failed : NULL response");
        if (resp.length == NAK.length && resp[0] == NAK[0] && resp[1] == NAK[1])
            throw new IOException("FM24NC512Tx WRITE_RF_DATA_RD_LOCK failed : NAK response");
        // Checked last, so any non-empty, non-NAK response whose first byte is not ACK is reported
        // as unknown.
        if (resp[0] != ACK)
            throw new IOException("FM24NC512Tx WRITE_RF_DATA_RD_LOCK failed : Unknown response");
    }


    //0x64 WriteRFDataWrLock
    public void writeRFDataWRLock(byte[] data)
            throws IOException {
        // Fixed-size frame: command followed by the data, zero-padded
        byte[] composite = new byte[34];
        System.arraycopy(DM_CMD_WRITE_RF_DATA_WR_LOCK, 0, composite, 0, DM_CMD_WRITE_RF_DATA_WR_LOCK.length);
        // Same 32-byte limit on data as writeRFDataRDLock, within the same fixed 34-byte frame.
        System.arraycopy(data, 0, composite, DM_CMD_WRITE_RF_DATA_WR_LOCK.length, data.length);

        Log.d(TAG, "Transmitting P [WRITE_RF_DATA_WR_LOCK (64h)]" + toHexString(composite));
        byte[] resp = mNfcA.transceive(composite);
        Log.d(TAG, "Received:" + toHexString(resp));
        if (resp == null || resp.length == 0)
            throw new IOException("FM24NC512Tx WRITE_RF_DATA_WR_LOCK failed : NULL response");
        if (resp.length == NAK.length && resp[0] == NAK[0] && resp[1] == NAK[1])
            throw new IOException("FM24NC512Tx WRITE_RF_DATA_WR_LOCK failed : NAK response");
        if (resp[0] != ACK)
            throw new IOException("FM24NC512Tx WRITE_RF_DATA_WR_LOCK failed : Unknown response");
    }

    //0x61 RFPwdAuth
    public void rfPWDAuth(byte[] pwd)
            throws IOException {
        Log.d(TAG, "rfPWDAuth");
        // The length is checked before the frame is built, so a valid call always sends exactly 6
        // bytes: two command bytes and four password bytes.
        if (pwd == null || pwd.length != PWD_SIZE)
            throw new IOException("Invalid pwd.length");

        byte[] composite = new byte[DM_CMD_RF_PWD_AUTH.length + pwd.length];
        System.arraycopy(DM_CMD_RF_PWD_AUTH, 0, composite, 0, DM_CMD_RF_PWD_AUTH.length);
        System.arraycopy(pwd, 0, composite, DM_CMD_RF_PWD_AUTH.length, pwd.length);

        Log.d(TAG, "Transmitting P [RF_PWD_AUTH (61h)]" + toHexString(composite));
        byte[] resp = mNfcA.transceive(composite);
        Log.d(TAG, "Received:" + toHexString(resp));
        if (resp == null || resp.length == 0)
            throw new IOException("FM24NC512Tx RF_PWD_Auth failed : NULL response");
        if (resp.length == NAK.length && resp[0] == NAK[0] && resp[1] == NAK[1])
            throw new IOException("FM24NC512Tx RF_PWD_Auth failed : NAK response");
        if (resp[0] != ACK)
            throw new IOException("FM24NC512Tx RF_PWD_Auth failed : Unknown response");
    }

    //0x03 Read
    public byte[] read(byte[] p1p2, byte le)
            throws IOException {
        Log.d(TAG, "le=" + le);

        if (p1p2 == null || p1p2.length != P1P2_LEN)
            throw new IOException("Invalid p1p2.length");

        byte[] composite = new byte[DM_CMD_READ.length + P1P2_LEN + 1/*le*/];
        System.arraycopy(DM_CMD_READ, 0, composite, 0, DM_CMD_READ.length);
        System.arraycopy(p1p2, 0, composite, DM_CMD_READ.length, P1P2_LEN);
        // The length byte is sent as le minus one. For le = 16 the frame is 40 03, p1, p2, 0F, and
        // the tag must answer with 17 bytes.
        composite[DM_CMD_READ.length + P1P2_LEN] = (byte) (le - 1);

        Log.d(TAG, "Transmitting P [READ (03h)]" + toHexString(composite));
        byte[] resp = mNfcA.transceive(composite);
        Log.d(TAG, "Received:" + toHexString(resp));
        if (resp == null || resp.length == 0)
            throw new IOException("FM24NC512Tx EEPROM read failed : NULL response");
        if (resp.length == NAK.length && resp[0] == NAK[0] && resp[1] == NAK[1])
            throw new IOException("FM24NC512Tx EEPROM read failed : NAK response");
        // The response must be one byte longer than le; the copy below drops that last byte and
        // returns only the le data bytes.
        if (resp.length != le + 1)
            throw new IOException("FM24NC512Tx EEPROM read failed : Incorrect length response");
        byte[] data = new byte[resp.length - 1];
        System.arraycopy(resp, 0, data, 0, resp.length - 1);
        return data;
    }

    //0x02 Write
    public void write(byte[] p1p2, byte[] data)
            throws IOException {
        Log.d(TAG, "data = " + data.length);
        if (p1p2 == null || p1p2.length != P1P2_LEN) {
            throw new IOException("Invalid p1p2.length");
        }
        if (data == null || data.length == 0) {
            throw new IOException("Invalid data.length");
        }

        // Frame layout is command, two address bytes, a length byte and the data. For example, 4
        // data bytes give a 9-byte frame whose length byte is 3.
        byte[] composite = new byte[DM_CMD_WRITE.length + P1P2_LEN + 1/*data.length*/ + data.length];
        System.arraycopy(DM_CMD_WRITE, 0, composite, 0, DM_CMD_WRITE.length);
        System.arraycopy(p1p2, 0, composite, DM_CMD_WRITE.length, P1P2_LEN);
        composite[DM_CMD_WRITE.length + P1P2_LEN] = (byte) (data.length - 1);
        System.arraycopy(data, 0, composite, DM_CMD_WRITE.length + P1P2_LEN + 1, data.length);

        Log.d(TAG, "Transmitting P [WRITE (02h)]" + toHexString(composite));
        byte[] resp = mNfcA.transceive(composite);
        Log.d(TAG, "Received:" + toHexString(resp));
        if (resp == null || resp.length == 0)
            throw new IOException("FM24NC512Tx EEPROM write failed : NULL response");
        if (resp.length == NAK.length && resp[0] == NAK[0] && resp[1] == NAK[1])
            throw new IOException("FM24NC512Tx EEPROM write failed : NAK response");
        if (resp[0] != ACK)
            throw new IOException("FM24NC512Tx EEPROM write failed : Unknown response");
    }


    public static FM345DMTech get(Tag tag) {
        // Returns null when the tag does not offer NfcA, so callers must check for null before
        // calling connect().
        if (!Arrays.asList(tag.getTechList()).contains("android.nfc.tech.NfcA")) {
            return null;
        }

        Log.d(TAG, "Atag txrxsize" + NfcA.get(tag).getMaxTransceiveLength());

        byte[] uid = tag.getId();
        // A UID shorter than two bytes is rejected with null rather than an exception.
        if (uid.length < 2) {
            Log.e(TAG, "Incorrect UID length");
            return null;
        }
        return new FM345DMTech(NfcA.get(tag));
    }

}
