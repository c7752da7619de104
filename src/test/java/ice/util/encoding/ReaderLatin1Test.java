/*
 * Checks that ReaderLatin1 maps each byte to the char of equal value through single, bulk and skip
 * reads.
 */
package ice.util.encoding;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ReaderLatin1Test {

    @Test
    public void readsBytesAsLatin1Characters() throws Exception {
        byte[] bytes = { 'a', (byte)0x80, (byte)0xE9, 'b', 'c' };
        ReaderLatin1 reader = new ReaderLatin1(new ByteArrayInputStream(bytes), 3);
        char[] chars = new char[8];
        assertEquals('a', reader.read());
        // With a 3-byte buffer, only two chars remain after 'a', so the bulk read returns 2, not
        // the rest of the stream.
        assertEquals(2, reader.read(chars, 0, chars.length));
        assertEquals("\u0080\u00e9", new String(chars, 0, 2));
        assertEquals(1, reader.skip(1));
        assertEquals('c', reader.read());
        assertEquals(-1, reader.read());
    }
}
