// Stand-in for the NFC chip of a tag (a device, not rebuilt), used by the tests: the parts of the
// NFC service's INfcTag that the metering socket (MeterSocket) and the chip tags (ChipTag) share.
// android.nfc.Tag and the tech classes (NfcA, Ndef, MifareUltralight) are the real framework
// code; they reach the tag only through these calls.
package socket;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.IBinder;

public abstract class TagService implements INfcTag {

    static final int MAX_TRANSCEIVE = 253;
    static final int DEFAULT_TIMEOUT = 618;

    /** false: the tag has left the field, so connect, transceive and ndefWrite fail. */
    public boolean present = true;

    final byte[] id;
    private final int[] techs;
    private int taps;
    private int timeout = DEFAULT_TIMEOUT;

    TagService(byte[] id, int... techs) {
        this.id = id.clone();
        this.techs = techs;
    }

    /** The extras the reader reports for one of the tag's techs. */
    abstract Bundle extras(int tech);

    /** The tag's reply to one frame, or null when it gives none (the caller sees an IOException). */
    abstract byte[] answer(byte[] frame);

    /** Called when the reader (re)activates the tag. */
    void activate() {
    }

    /** A fresh Tag for each tap; the Tags of earlier taps are out of date. */
    public Tag tap() {
        taps++;
        Bundle[] extras = new Bundle[techs.length];
        for (int i = 0; i < techs.length; i++) {
            extras[i] = extras(techs[i]);
        }
        return new Tag(id.clone(), techs, extras, taps, taps, this);
    }

    static Bundle nfcA() {
        Bundle b = new Bundle();
        b.putShort(NfcA.EXTRA_SAK, (short) 0);
        b.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        return b;
    }

    private boolean hasTech(int tech) {
        for (int t : techs) {
            if (t == tech) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return cookie == taps;
    }

    @Override
    public boolean isPresent(int handle) {
        return present && handle == taps;
    }

    @Override
    public int connect(int handle, int tech) {
        if (!isPresent(handle)) {
            return ErrorCodes.ERROR_CONNECT;
        }
        if (!hasTech(tech)) {
            return ErrorCodes.ERROR_NOT_SUPPORTED;
        }
        activate();
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int reconnect(int handle) {
        if (!isPresent(handle)) {
            return ErrorCodes.ERROR_DISCONNECT;
        }
        activate();
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int[] getTechList(int handle) {
        return techs.clone();
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        if (!isPresent(handle)) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        if (data.length > MAX_TRANSCEIVE) {
            return new TransceiveResult(TransceiveResult.RESULT_EXCEEDED_LENGTH, null);
        }
        byte[] reply = answer(data);
        if (reply == null) {
            return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        }
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, reply);
    }

    @Override
    public boolean isNdef(int handle) {
        return false;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return null;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage msg) {
        return ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return isNdef(handle);
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        return ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override
    public Tag rediscover(int handle) {
        return isPresent(handle) ? tap() : null;
    }

    @Override
    public int setTimeout(int tech, int timeout) {
        // The tech argument is ignored, so every tech shares one timeout, whereas the Android NFC
        // service keeps a separate timeout for each tech.
        if (timeout < 0) {
            return ErrorCodes.ERROR_INVALID_PARAM;
        }
        this.timeout = timeout;
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int getTimeout(int tech) {
        return timeout;
    }

    @Override
    public void resetTimeouts() {
        timeout = DEFAULT_TIMEOUT;
    }

    @Override
    public int getMaxTransceiveLength(int tech) {
        // One limit for every tech, whereas the Android NFC service gives each tech its own, for
        // example a larger one for IsoDep.
        return MAX_TRANSCEIVE;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public IBinder asBinder() {
        // A real INfcTag binder stub returns itself here; this stub returns null.
        return null;
    }
}
