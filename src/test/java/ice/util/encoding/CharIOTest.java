/*
 * Checks how CharIO picks a reader for an encoding name: ReaderUTF8 for UTF-8, Java readers
 * through aliases, null or the default reader for unknown names, and Windows-1252 mapping for
 * Latin-1. It also covers URL connection readers, the UTF-8 byte conversions, charset ids,
 * encoding languages and break iterators. ReaderUTF8Test shares readAll.
 */
package ice.util.encoding;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

public class CharIOTest {

    /**
     * Reads through a 16-char buffer until read returns 0 or -1, so longer text spans several
     * reads.
     */
    static String readAll(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] chars = new char[16];
        for (int count; (count = reader.read(chars, 0, chars.length)) > 0; ) {
            text.append(chars, 0, count);
        }
        return text.toString();
    }

    private static Reader reader(byte[] bytes, String encoding, boolean fallback) {
        return CharIO.createInputStreamReader(new ByteArrayInputStream(bytes), encoding, fallback);
    }

    @Test
    public void utf8NameGivesReaderUTF8ThatReadsBadBytesAsQuestionMarks() throws Exception {
        // 0xC3 0xA9 forms é, while the lone 0x80 after it is a bad byte and must read as '?'
        // instead of throwing.
        Reader reader = reader(new byte[] { 'a', (byte)0xC3, (byte)0xA9, (byte)0x80, 'b' }, "utf-8", false);
        assertTrue(reader instanceof ReaderUTF8);
        assertEquals("a\u00e9?b", readAll(reader));
    }

    @Test
    public void aliasesLeadToJavaReaders() throws Exception {
        String japanese = "\u65e5\u672c\u8a9e";
        Reader sjis = reader(japanese.getBytes("SJIS"), "Shift_JIS", false);
        assertTrue(sjis instanceof InputStreamReader);
        assertEquals(japanese, readAll(sjis));
        assertEquals(japanese, readAll(reader(japanese.getBytes("ISO-2022-JP"), "ISO-2022-JP", false)));

        // The alias is added in lower case and looked up in mixed case, so the lookup must ignore
        // case.
        CharIO.addEncodingAlias("x-test-cyrillic", "ISO8859_5");
        assertEquals("\u0430", readAll(reader(new byte[] { (byte)0xD0 }, "X-Test-Cyrillic", false)));
    }

    @Test
    public void unknownNameGivesNullOrWithFallbackTheDefaultReader() {
        byte[] bytes = { 'a' };
        assertNull(reader(bytes, "no-such-encoding", false));
        // With fallback on, an unknown name must give a reader of the same class as a null name
        // gives.
        assertEquals(reader(bytes, null, false).getClass(),
                     reader(bytes, "no-such-encoding", true).getClass());
    }

    @Test
    public void latin1NameMapsWindows1252Characters() throws Exception {
        // 0x80 and 0x93 are control codes in ISO-8859-1, yet they must read as the Windows-1252
        // euro sign and left double quote.
        Reader reader = reader(new byte[] { 'a', (byte)0x80, (byte)0x93, 'b' }, "ISO-8859-1", false);
        assertEquals("a\u20ac\u201cb", readAll(reader));
    }

    @Test
    public void urlReaderReadsAFile() throws Exception {
        File file = File.createTempFile("chario", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "url text".getBytes("US-ASCII"));
        assertEquals("url text", readAll(CharIO.createURLReader(file.toURI().toURL().openConnection())));
    }

    @Test
    public void urlReaderUsesTheCharsetOfTheContentType() throws Exception {
        // The stub answers content-type with a quoted ISO-8859-1 charset and every other header
        // with gzip; the quotes must be stripped so that 0xE9 reads as é.
        URLConnection conn = new URLConnection(new URL("http://localhost/")) {
            public void connect() {
            }
            public String getHeaderField(String name) {
                return name.equals("content-type") ? "text/plain; charset=\"ISO-8859-1\"" : "gzip";
            }
            public InputStream getInputStream() {
                return new ByteArrayInputStream(new byte[] { 'c', 'a', 'f', (byte)0xE9 });
            }
        };
        assertEquals("caf\u00e9", readAll(CharIO.createURLReader(conn)));
    }

    @Test
    public void utf8BytesRoundTripAndBadBytesThrow() throws Exception {
        String text = "a\u00e9\u20ac\ud83d\ude00";
        byte[] bytes = CharIO.strToUTF8(text);
        // The first six bytes hold a, é and € at 1 + 2 + 3 bytes and must match Java's UTF-8. The
        // emoji after them is checked only by the round trip.
        assertArrayEquals("a\u00e9\u20ac".getBytes("UTF-8"), java.util.Arrays.copyOf(bytes, 6));
        assertEquals(text, CharIO.utf8ToStr(bytes, 0, bytes.length));
        try {
            // Two bytes end after the first byte of é, so the incomplete sequence must throw
            // IOException.
            CharIO.utf8ToStr(bytes, 0, 2);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void charsetIds() {
        // ISO-8859-8 and ISO8859_8 must map to one id, while UTF-8 falls to the default id.
        assertEquals(CharIO.CHARSET_WINDOWS_1255, CharIO.getCharsetId("Windows-1255"));
        assertEquals(CharIO.CHARSET_VISUAL, CharIO.getCharsetId("visual"));
        assertEquals(CharIO.CHARSET_ISO8859_8, CharIO.getCharsetId("ISO-8859-8"));
        assertEquals(CharIO.CHARSET_ISO8859_8, CharIO.getCharsetId("ISO8859_8"));
        assertEquals(CharIO.CHARSET_DEFAULT, CharIO.getCharsetId("UTF-8"));
    }

    @Test
    public void encodingLanguagesAndBreakIterators() {
        // Encodings tied to a language give its code and UTF-8 gives none; a break iterator comes
        // for Japanese but not for English.
        assertEquals("ja", CharIO.getEncodingLanguage("Shift_JIS"));
        assertEquals("ja", CharIO.getEncodingLocale("Shift_JIS").getLanguage());
        assertEquals("he", CharIO.getEncodingLanguage("VISUAL"));
        assertNull(CharIO.getEncodingLanguage("UTF-8"));
        assertNotNull(CharIO.getBreakIterator(Locale.JAPANESE));
        assertNull(CharIO.getBreakIterator(Locale.ENGLISH));
    }
}
