/*
 * Checks the three chip command classes and the Ultralight helper against a ChipTag built with a
 * chip type and password, comparing what each command returns with what lands in the tag's memory
 * array. Each test builds a tag, gets the tech object from tag.tap(), connects, authenticates
 * where the chip needs it, and only then reads or writes. Error cases go through fails, which
 * demands an IOException whose message contains a given fragment. The Ultralight helper is the
 * exception: it reports trouble by returning null or leaving memory untouched, never by throwing.
 */
package com.obnolin.electricitymeternfc;

import com.obnolin.electricitymeternfc.utils.FM328DMTech;
import com.obnolin.electricitymeternfc.utils.FM328TMTech;
import com.obnolin.electricitymeternfc.utils.FM345DMTech;
import com.obnolin.electricitymeternfc.utils.MifareUltralightTagTester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

import socket.ChipTag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The chip classes' commands on the stand-in chip tag, and the errors they check. */
@RunWith(RobolectricTestRunner.class)
public class ChipTest {

    /**
     * Every tag is built with PWD; BAD has the right length and differs only in its last byte, so
     * it reaches the NAK path instead of a length check.
     */
    private static final byte[] PWD = {1, 2, 3, 4};
    private static final byte[] BAD = {1, 2, 3, 5};

    /**
     * Counts up from 'from', so bytes(4, 0x20) gives 0x20, 0x21, 0x22, 0x23; distinct values make
     * an offset error show in array comparisons, and values past 0xFF wrap through the byte cast.
     */
    private static byte[] bytes(int n, int from) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    /**
     * Lets a lambda that throws the checked IOException be handed to fails, which a Runnable could
     * not carry.
     */
    interface Call {
        void run() throws IOException;
    }

    /**
     * Passes only on an IOException whose message holds the fragment; a call that returns normally
     * reaches fail, whose AssertionError is not caught here and so fails the test.
     */
    private static void fails(String message, Call call) {
        try {
            call.run();
            fail("no IOException, expected " + message);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void fm328dmPagesAndLocks() throws IOException {
        ChipTag tag = new ChipTag(ChipTag.FM328DM, PWD);
        FM328DMTech dm = FM328DMTech.get(tag.tap());
        dm.connect();
        assertTrue(dm.isConnected());
        dm.rfPWDAuth(PWD);
        byte[] page = bytes(64, 0x20);
        dm.writePage(7, page);
        // Page 7 of 64-byte pages occupies offsets 448 to 511 of tag memory, so this proves the
        // write went where the page number says.
        assertArrayEquals(page, Arrays.copyOfRange(tag.memory, 7 * 64, 8 * 64));
        assertArrayEquals(page, dm.readPage(7));
        dm.writeRFDataRDLock(new byte[]{(byte) 0xF0, 0x0F});
        dm.writeRFDataWRLock(new byte[]{0x55});
        // The read-lock reply is 32 bytes: the two written bytes followed by zeros.
        byte[] rd = new byte[32];
        rd[0] = (byte) 0xF0;
        rd[1] = 0x0F;
        assertArrayEquals(rd, dm.readRFDataRDLock());
        assertEquals(0x55, dm.readRFDataWRLock()[0]);
        dm.close();
        assertFalse(dm.isConnected());
    }

    @Test
    public void fm328tmCompatibilityWriteFastReadAndAuth() throws IOException {
        ChipTag tag = new ChipTag(ChipTag.FM328TM, PWD);
        // pack is what the tag returns for a correct password, and pwdAuth hands it back
        // unchanged.
        tag.pack = new byte[]{(byte) 0x80, 0x11};
        FM328TMTech tm = FM328TMTech.get(tag.tap());
        tm.connect();
        assertArrayEquals(tag.pack, tm.pwdAuth(PWD));
        // With 4-byte pages, page 0x12 starts at offset 0x48, which is 8 bytes into the 0x10 to
        // 0x1F range read next.
        tm.compatibilityWrite(0x12, new byte[]{9, 8, 7, 6});
        // The end page is inclusive: 16 pages of 4 bytes give 64 bytes, memory 0x40 to 0x7F.
        byte[] read = tm.fastRead(0x10, 0x1F);
        assertEquals(64, read.length);
        assertArrayEquals(new byte[]{9, 8, 7, 6}, Arrays.copyOfRange(read, 8, 12));
        assertArrayEquals(Arrays.copyOfRange(tag.memory, 0x40, 0x80), read);
        // Pages 0x12 and 0x13 give 8 bytes; page 0x13 was never written and stays zero.
        assertArrayEquals(new byte[]{9, 8, 7, 6, 0, 0, 0, 0}, tm.fastRead(0x12, 0x13));
        tm.close();
    }

    @Test
    public void fm345dmReadWriteAndLocks() throws IOException {
        ChipTag tag = new ChipTag(ChipTag.FM345DM, PWD);
        FM345DMTech dm = FM345DMTech.get(tag.tap());
        dm.connect();
        dm.rfPWDAuth(PWD);
        byte[] data = bytes(16, 0x40);
        // The two address bytes 0x01, 0x20 form byte offset 0x120, so 16 bytes fill 0x120 to
        // 0x12F.
        dm.write(new byte[]{0x01, 0x20}, data);
        assertArrayEquals(data, Arrays.copyOfRange(tag.memory, 0x120, 0x130));
        assertArrayEquals(data, dm.read(new byte[]{0x01, 0x20}, (byte) 16));
        dm.writeRFDataRDLock(new byte[]{0x03});
        // The second byte of the write-lock data reads back at index 1.
        dm.writeRFDataWRLock(new byte[]{0x00, 0x0C});
        assertEquals(0x03, dm.readRFDataRDLock()[0]);
        assertEquals(0x0C, dm.readRFDataWRLock()[1]);
        dm.close();
    }

    @Test
    public void ultralightWritesPage4AndReadsPages4To7() {
        ChipTag tag = new ChipTag(ChipTag.ULTRALIGHT, null);
        // Pre-fills pages 5 to 7 (bytes 20 to 31) so the later read shows that the write touched
        // page 4 only.
        System.arraycopy(bytes(12, 0x70), 0, tag.memory, 20, 12);
        MifareUltralightTagTester.writeTag(tag.tap(), new byte[]{'a', 'b', 'c', 'd'});
        byte[] expected = new byte[16];
        System.arraycopy(new byte[]{'a', 'b', 'c', 'd'}, 0, expected, 0, 4);
        System.arraycopy(bytes(12, 0x70), 0, expected, 4, 12);
        // readTag returns 16 bytes starting at page 4 (offset 16): the four written bytes, then
        // the pre-filled twelve.
        assertArrayEquals(expected, MifareUltralightTagTester.readTag(tag.tap()));
    }

    /** NAK on a wrong password, wrong password sizes and wrong reply lengths, for each chip. */
    @Test
    public void chipsRejectWrongPasswordsAndLengths() throws IOException {
        // Each chip gets a fresh tag and connection, with no password sent before the failing
        // calls.
        FM328DMTech dm = FM328DMTech.get(new ChipTag(ChipTag.FM328DM, PWD).tap());
        dm.connect();
        fails("NAK response", () -> dm.rfPWDAuth(BAD));
        fails("invalid pwd.length", () -> dm.rfPWDAuth(new byte[3]));
        fails("invalid data.length", () -> dm.writePage(1, new byte[63]));

        FM328TMTech tm = FM328TMTech.get(new ChipTag(ChipTag.FM328TM, PWD).tap());
        tm.connect();
        fails("NAK response", () -> tm.pwdAuth(BAD));
        fails("Invalid pwd length", () -> tm.pwdAuth(new byte[5]));
        // Equal start and end pages are refused with "invalid param".
        fails("invalid param", () -> tm.fastRead(5, 5));

        FM345DMTech m = FM345DMTech.get(new ChipTag(ChipTag.FM345DM, PWD).tap());
        m.connect();
        fails("NAK response", () -> m.rfPWDAuth(BAD));
        fails("Invalid pwd.length", () -> m.rfPWDAuth(new byte[2]));
        // A read at 0xFFF8 draws a NAK, while the zero-length read below gets a reply whose length
        // the class rejects.
        fails("NAK response", () -> m.read(new byte[]{(byte) 0xFF, (byte) 0xF8}, (byte) 16));
        fails("Incorrect length response", () -> m.read(new byte[2], (byte) 0));
        fails("Invalid p1p2.length", () -> m.write(new byte[3], new byte[1]));
    }

    @Test
    public void ultralightErrorsAreLoggedNotThrown() {
        ChipTag tag = new ChipTag(ChipTag.ULTRALIGHT, null);
        // Three bytes are not a full page; writeTag does not throw, and memory stays zero, so the
        // read returns 16 zero bytes.
        MifareUltralightTagTester.writeTag(tag.tap(), new byte[]{1, 2, 3});
        assertArrayEquals(new byte[16], MifareUltralightTagTester.readTag(tag.tap()));
        // With the tag gone, readTag returns null instead of throwing.
        tag.present = false;
        assertNull(MifareUltralightTagTester.readTag(tag.tap()));
    }
}
