// Stand-in for the metering socket and its NFC chip (a device, not rebuilt), used by the tests.
// The app writes a request frame as an NDEF record; the socket answers from its own state, and
// the app reads "2 bytes (reply length), then the reply" 16 bytes at a time with empty NfcA
// commands.
package socket;

import android.nfc.ErrorCodes;
import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MeterSocket extends TagService {

    /** Reply status codes. */
    public static final int DONE = 0;
    public static final int BAD_FRAME = 1;
    public static final int UNKNOWN_CMD = 2;
    public static final int WRONG_TYPE = 3;

    static final int NDEF_MAX = 137;

    // cmd 9 readings
    public int deciVolts, milliAmps, activeMilliW, reactiveMilliW, rateX100, factorX100;
    public int kWhX1000, moneyX100, seconds, n24, n7, n15, n30;
    // cmd 5, 6, 7 histories, oldest first
    public int[] hours = new int[24];
    public int[] halfDays = new int[30];
    public int[] days = new int[30];
    // cmd 8 settings
    public int baseRate, secondRate, overLoadW, startW, priceCents, cc, setBits;

    /** The first bytes of each reply (the protocol head). */
    public byte[] replyHead = {(byte) 0xEB, (byte) 0x90, (byte) 0xF0};
    /** The last request frame taken by ndefWrite. */
    public byte[] lastRequest;

    private final int model;
    private final int[] factory;
    private byte[] buffer = new byte[2];
    private int pos;
    private NdefMessage stored;

    public MeterSocket(byte[] id, int model, int overLoadW, int startW, int priceCents, int setBits) {
        super(id, TagTechnology.NFC_A, TagTechnology.NDEF);
        this.model = model;
        this.factory = new int[]{overLoadW, startW, priceCents, setBits};
        restore();
    }

    private void restore() {
        overLoadW = factory[0];
        startW = factory[1];
        priceCents = factory[2];
        setBits = factory[3];
    }

    @Override
    Bundle extras(int tech) {
        if (tech == TagTechnology.NFC_A) {
            return nfcA();
        }
        Bundle b = new Bundle();
        b.putParcelable(Ndef.EXTRA_NDEF_MSG, stored);
        b.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, NDEF_MAX);
        b.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        b.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return b;
    }

    @Override
    void activate() {
        pos = 0;
    }

    /** An empty command reads the next 16 bytes of the buffer; the socket answers nothing else. */
    @Override
    byte[] answer(byte[] frame) {
        if (frame.length != 0) {
            return null;
        }
        byte[] out = new byte[16];
        if (pos < buffer.length) {
            System.arraycopy(buffer, pos, out, 0, Math.min(16, buffer.length - pos));
        }
        pos += 16;
        return out;
    }

    @Override
    public boolean isNdef(int handle) {
        return true;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return isPresent(handle) ? stored : null;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage msg) {
        if (!isPresent(handle) || msg.getByteArrayLength() > NDEF_MAX) {
            return ErrorCodes.ERROR_IO;
        }
        stored = msg;
        lastRequest = msg.getRecords()[0].getPayload();
        byte[] reply = reply(lastRequest);
        buffer = new byte[2 + reply.length];
        buffer[0] = (byte) reply.length;
        buffer[1] = (byte) (reply.length >> 8);
        System.arraycopy(reply, 0, buffer, 2, reply.length);
        return ErrorCodes.SUCCESS;
    }

    private byte[] reply(byte[] f) {
        int n = f.length;
        int cmd = n > 3 ? f[3] & 0xFF : 0;
        if (n < 8 || (f[0] & 0xFF) != 0xEB || (f[1] & 0xFF) != 0x90 || (f[2] & 0xFF) != 0xF0
                || u16(f, 4) != n || f[n - 1] != sum(f, n - 1)) {
            return frame(cmd, BAD_FRAME, null);
        }
        int need = cmd >= 5 && cmd <= 9 ? 8 : cmd == 10 ? 27 : cmd == 11 ? 12 : 0;
        if (need == 0) {
            return frame(cmd, UNKNOWN_CMD, null);
        }
        if (n != need) {
            return frame(cmd, BAD_FRAME, null);
        }
        if ((f[6] & 0xFF) != model + 1) {
            return frame(cmd, WRONG_TYPE, null);
        }
        ByteBuffer b;
        switch (cmd) {
            case 5:
                return frame(cmd, DONE, values(hours));
            case 6:
                return frame(cmd, DONE, values(halfDays));
            case 7:
                return frame(cmd, DONE, values(days));
            case 8:
                b = le(16);
                b.putShort((short) baseRate).putShort((short) secondRate).putShort((short) overLoadW)
                        .putShort((short) startW).putShort((short) priceCents).putShort((short) cc)
                        .put((byte) setBits);
                return frame(cmd, DONE, b.array());
            case 9:
                b = le(52);
                b.putShort((short) 0).put(Arrays.copyOf(id, 4)).putShort((short) deciVolts)
                        .putInt(milliAmps).putInt(activeMilliW).putInt(reactiveMilliW)
                        .putShort((short) rateX100).putShort((short) factorX100)
                        .putInt(kWhX1000).putInt(moneyX100).putInt(seconds)
                        .putInt(n24).putInt(n7).putInt(n15).putInt(n30);
                return frame(cmd, DONE, b.array());
            case 10:
                overLoadW = u16(f, 15);
                startW = u16(f, 17);
                priceCents = u16(f, 19);
                setBits = (setBits & 0x3F) | (f[23] & 0xC0);
                return frame(cmd, DONE, null);
            default: // 11: clear
                kWhX1000 = moneyX100 = seconds = n24 = n7 = n15 = n30 = 0;
                Arrays.fill(hours, 0);
                Arrays.fill(halfDays, 0);
                Arrays.fill(days, 0);
                restore();
                return frame(cmd, DONE, null);
        }
    }

    private byte[] frame(int cmd, int status, byte[] data) {
        int len = 9 + (data == null ? 0 : data.length);
        byte[] r = new byte[len];
        System.arraycopy(replyHead, 0, r, 0, 3);
        r[3] = (byte) cmd;
        r[4] = (byte) len;
        r[5] = (byte) (len >> 8);
        r[6] = (byte) (model + 1);
        r[7] = (byte) status;
        if (data != null) {
            System.arraycopy(data, 0, r, 8, data.length);
        }
        r[len - 1] = sum(r, len - 1);
        return r;
    }

    private static byte[] values(int[] v) {
        ByteBuffer b = le(v.length * 2);
        for (int x : v) {
            b.putShort((short) x);
        }
        return b.array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int u16(byte[] f, int at) {
        return (f[at] & 0xFF) | (f[at + 1] & 0xFF) << 8;
    }

    private static byte sum(byte[] f, int count) {
        int s = 0;
        for (int i = 0; i < count; i++) {
            s += f[i];
        }
        return (byte) s;
    }
}
