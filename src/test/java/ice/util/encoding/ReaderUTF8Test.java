/*
 * Checks ReaderUTF8 on bad bytes, four-byte sequences, characters split across a tiny buffer, and
 * skip.
 */
package ice.util.encoding;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class ReaderUTF8Test {

    /**
     * Takes the bytes as ints so values above 0x7F need no casts, and sets the reader's buffer
     * size.
     */
    private static ReaderUTF8 reader(int bufferSize, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte)bytes[i];
        }
        return new ReaderUTF8(new ByteArrayInputStream(data), bufferSize);
    }

    @Test
    public void badBytesThrowByDefaultAndReadAsQuestionMarkOnceSetOff() throws Exception {
        try {
            reader(8, 0x80).read();
            fail();
        } catch (IOException expected) {
        }
        // The overlong pair 0xC0 0x80 must read as one broken mark, after which 'a' reads
        // normally.
        ReaderUTF8 reader = reader(8, 0xC0, 0x80, 'a');
        reader.setThrowOnBadUTF8(false);
        assertEquals(ReaderUTF8.BROKEN_UTF8_CHAR_MARK, reader.read());
        assertEquals('a', reader.read());
    }

    @Test
    public void fourByteSequenceReadsAsNonJavaCharMark() throws Exception {
        // A four-byte sequence encodes a character beyond a single Java char, so it must read as
        // one mark.
        assertEquals(ReaderUTF8.NONJAVA_CHAR_MARK, reader(8, 0xF0, 0x9F, 0x98, 0x80).read());
    }

    @Test
    public void characterSplitAcrossTheBufferEnd() throws Exception {
        // With a 2-byte buffer, the three bytes of € span two fills.
        assertEquals("a\u20acb", CharIOTest.readAll(reader(2, 'a', 0xE2, 0x82, 0xAC, 'b')));
    }

    @Test
    public void skipCountsCharacters() throws Exception {
        ReaderUTF8 reader = reader(8, 0xE2, 0x82, 0xAC, 'a', 'b');
        assertEquals(2, reader.skip(2));
        assertEquals('b', reader.read());
        assertEquals(-1, reader.read());
    }
}
