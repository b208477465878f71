// Stand-in for an NFC chip tag (a device, not rebuilt), used by the tests of the app's chip
// classes FM328DMTech, FM328TMTech, FM345DMTech and MifareUltralightTagTester. It is built for
// one chip and answers that chip's commands from its own memory.
package socket;

import android.nfc.tech.MifareUltralight;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

public class ChipTag extends TagService {

    public static final int FM328DM = 0;
    public static final int FM328TM = 1;
    public static final int FM345DM = 2;
    public static final int ULTRALIGHT = 3;

    static final byte ACK = 0x0A;
    static final byte NAK = (byte) 0xB2;
    static final byte[] ATS = {0x05, 0x78, (byte) 0x80, 0x40, 0x02};

    public final int chip;
    public byte[] password;
    /** FM328TM: the PACK that a right password gets back. */
    public byte[] pack = {0x00, 0x00};
    /** FM328DM: 256 pages of 64; FM328TM: 256 pages of 4; FM345DM: 64 KB; ULTRALIGHT: 16 pages of 4. */
    public final byte[] memory;
    public final byte[] readLock = new byte[32];
    public final byte[] writeLock = new byte[32];

    private int writePage = -1;

    public ChipTag(int chip, byte[] password) {
        super(uid(chip), chip == ULTRALIGHT
                ? new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT}
                : new int[]{TagTechnology.NFC_A});
        this.chip = chip;
        this.password = password;
        memory = new byte[chip == FM328DM ? 16384 : chip == FM328TM ? 1024 : chip == FM345DM ? 65536 : 64];
        if (chip == ULTRALIGHT) {
            // pages 0-2: UID and its check bytes
            memory[0] = id[0];
            memory[1] = id[1];
            memory[2] = id[2];
            memory[3] = (byte) (0x88 ^ id[0] ^ id[1] ^ id[2]);
            System.arraycopy(id, 3, memory, 4, 4);
            memory[8] = (byte) (id[3] ^ id[4] ^ id[5] ^ id[6]);
        }
    }

    private static byte[] uid(int chip) {
        return new byte[]{(byte) (chip == ULTRALIGHT ? 0x04 : 0x1D), 0x01, 0x02, 0x03, 0x04, 0x05, (byte) chip};
    }

    @Override
    Bundle extras(int tech) {
        if (tech == TagTechnology.NFC_A) {
            return nfcA();
        }
        Bundle b = new Bundle();
        b.putBoolean(MifareUltralight.EXTRA_IS_UL_C, false);
        return b;
    }

    @Override
    void activate() {
        writePage = -1;
    }

    /** A bad frame or a wrong password gets NAK; the Ultralight gives no reply at all. */
    @Override
    byte[] answer(byte[] f) {
        byte[] r = null;
        if (f.length > 0) {
            r = chip == FM328DM ? fm328dm(f) : chip == FM328TM ? fm328tm(f)
                    : chip == FM345DM ? fm345dm(f) : ultralight(f);
        }
        if (r != null || chip == ULTRALIGHT) {
            return r;
        }
        return chip == FM345DM ? new byte[]{NAK, NAK} : new byte[]{NAK};
    }

    private byte[] layer4(byte[] f) {
        if (f.length == 2 && f[0] == (byte) 0xE0 && f[1] == (byte) 0x80) {
            return ATS.clone();
        }
        if (f.length == 1 && f[0] == (byte) 0xC2) {
            return f.clone();
        }
        return null;
    }

    private byte[] fm328dm(byte[] f) {
        int n = f.length;
        switch (f[0]) {
            case 0x51:
                return n == 2 ? read((f[1] & 0xFF) * 64, 64) : null;
            case 0x54:
                return n == 66 && write((f[1] & 0xFF) * 64, f, 2, 64) ? ack() : null;
            case 0x40:
                return n == 5 && passwordIs(f, 1) ? ack() : null;
            case 0x7F:
                return n <= 33 ? lock(readLock, f, 1) : null;
            case 0x7E:
                return n <= 33 ? lock(writeLock, f, 1) : null;
            case 0x6A:
                return n == 1 ? readLock.clone() : null;
            case 0x6C:
                return n == 1 ? writeLock.clone() : null;
            default:
                return layer4(f);
        }
    }

    private byte[] fm328tm(byte[] f) {
        int n = f.length;
        if (writePage >= 0) {
            // second frame of a compatibility write: 16 bytes, the first 4 go to the page
            int page = writePage;
            writePage = -1;
            return n == 16 && write(page * 4, f, 0, 4) ? ack() : null;
        }
        switch (f[0]) {
            case 0x3A:
                if (n != 3 || (f[1] & 0xFF) > (f[2] & 0xFF)) {
                    return null;
                }
                return read((f[1] & 0xFF) * 4, ((f[2] & 0xFF) - (f[1] & 0xFF) + 1) * 4);
            case (byte) 0xA0:
                if (n != 2 || (f[1] & 0xFF) * 4 >= memory.length) {
                    return null;
                }
                writePage = f[1] & 0xFF;
                return ack();
            case 0x1B:
                return n == 5 && passwordIs(f, 1) ? pack.clone() : null;
            default:
                return layer4(f);
        }
    }

    private byte[] fm345dm(byte[] f) {
        int n = f.length;
        if (f[0] != 0x40 || n < 2) {
            return layer4(f);
        }
        int address = n >= 4 ? (f[2] & 0xFF) << 8 | (f[3] & 0xFF) : 0;
        int count = n >= 5 ? (f[4] & 0xFF) + 1 : 0;
        switch (f[1]) {
            case 0x03:
                byte[] data = n == 5 ? read(address, count) : null;
                // the reply carries one more byte after the data
                return data == null ? null : Arrays.copyOf(data, count + 1);
            case 0x02:
                return n == 5 + count && write(address, f, 5, count) ? ack() : null;
            case 0x61:
                return n == 6 && passwordIs(f, 2) ? ack() : null;
            case 0x66:
                return n <= 34 ? lock(readLock, f, 2) : null;
            case 0x64:
                return n <= 34 ? lock(writeLock, f, 2) : null;
            case 0x65:
                return n == 2 ? readLock.clone() : null;
            case 0x63:
                return n == 2 ? writeLock.clone() : null;
            default:
                return null;
        }
    }

    private byte[] ultralight(byte[] f) {
        int n = f.length;
        int page = n >= 2 ? f[1] & 0xFF : -1;
        int pages = memory.length / 4;
        if (f[0] == 0x30 && n == 2 && page < pages) {
            // 4 pages, wrapping at the end of the memory
            byte[] r = new byte[16];
            for (int i = 0; i < 16; i++) {
                r[i] = memory[(page * 4 + i) % memory.length];
            }
            return r;
        }
        if (f[0] == (byte) 0xA2 && n == 6 && page >= 2 && page < pages) {
            // pages 0-1 (UID) are read-only; bits of pages 2-3 (lock, OTP) can only be set
            for (int i = 0; i < 4; i++) {
                // Unlike a real MIFARE Ultralight, this stub never checks the lock bits of page 2,
                // so pages they lock still take writes. It also ORs all four bytes written to page
                // 2, whereas the real chip keeps the first two (BCC1 and an internal byte)
                // read-only.
                memory[page * 4 + i] = page < 4 ? (byte) (memory[page * 4 + i] | f[2 + i]) : f[2 + i];
            }
            return ack();
        }
        return null;
    }

    private boolean passwordIs(byte[] f, int from) {
        return password != null && Arrays.equals(password, Arrays.copyOfRange(f, from, from + 4));
    }

    private byte[] read(int address, int count) {
        return address + count <= memory.length ? Arrays.copyOfRange(memory, address, address + count) : null;
    }

    private boolean write(int address, byte[] f, int from, int count) {
        if (address + count > memory.length) {
            return false;
        }
        System.arraycopy(f, from, memory, address, count);
        return true;
    }

    private static byte[] lock(byte[] lock, byte[] f, int from) {
        Arrays.fill(lock, (byte) 0);
        System.arraycopy(f, from, lock, 0, f.length - from);
        return ack();
    }

    private static byte[] ack() {
        return new byte[]{ACK};
    }
}
