package ice.util.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Fast UTF8-to-Unicode translator.
 * <BR><BR>
 * If the next byte sequence is not valid UTF8, either an IOException is thrown
 * or BROKEN_UTF8_CHAR_MARK is returned, depending on setThrowOnBadUTF8().
 * Codes bigger than 65535 are not representable as a Java char and are
 * returned as NONJAVA_CHAR_MARK.
 *
 * Limitations: The reader allocates a byte buffer per instance
 */
public class ReaderUTF8 extends Reader {

    // -- input stream
    private InputStream is;

    private byte[] buffer;

    private int cursor;

    private int bufferEnd;

    public static final int LONGEST_UTF8_CHAR_BYTES_LENGTH=6;

    public static final int BROKEN_UTF8_CHAR_MARK = '?';

    public static final int NONJAVA_CHAR_MARK = 191; // inverted question mark (0xbf)

    // -- settings
    private boolean throwOnBadUTF8;


    public ReaderUTF8(InputStream is) {
        this(is, CharIO.DEFAULT_DECODING_BUFFER_SIZE);
    }

    public ReaderUTF8(InputStream is, int bufferSize) {
        this.is = is;
        this.buffer = new byte[bufferSize];
        setThrowOnBadUTF8(true);
    }

    public boolean isThrowOnBadUTF8() {
        return this.throwOnBadUTF8;
    }

    public void setThrowOnBadUTF8(boolean v) {
        this.throwOnBadUTF8 = v;
    }

    // AS Reader
    public boolean ready() {
        int availableCount = bufferEnd - cursor;
        if (availableCount >= LONGEST_UTF8_CHAR_BYTES_LENGTH) {
            return true;
        }
        try {
            int avail = is.available();
            if (avail < LONGEST_UTF8_CHAR_BYTES_LENGTH - availableCount) {
                return false;
            } else {
                return true;
            }
        } catch (IOException e) {
            return false;
        }
    }

    // AS Reader
    public int read() throws IOException {
        int c;
        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return -1;
            }
        }
        c = buffer[cursor++];
        return c >= 0? c : readCharTail(c);
    }
    
    // AS Reader
    public int read(char chars[], int offset, int length) throws IOException {
        if (length == 0) { // unspecified
            return 0;
        }

        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return -1;
            }
        }

        int start = offset;
        int offsetEnd = offset + length;
        for (;;) {
            int c = buffer[cursor++]; // note: not yet UTF8 decoded
            c = (c >= 0 ? c : readCharTail(c));
            chars[offset++] = (char)c;
            if (offset == offsetEnd) {
                break;
            }
            if (cursor == bufferEnd) {
                break;
            }
        }
        return offset - start;
    }
    
    // AS Reader
    public long skip(long skipCount) throws IOException {
        if (skipCount == 0) { // unspecified
            return 0;
        }

        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return 0;
            }
        }

        long originalSkipCount = skipCount;
        for (;;) {
            int c = buffer[cursor++]; // note: not yet UTF8 decoded
            if (c < 0) {
                readCharTail(c);
            }
            if (--skipCount == 0) {
                break;
            }
            if (cursor == bufferEnd) {
                break;
            }
        }
        
        return originalSkipCount - skipCount;
    }
    
    // AS Reader
    public void close() throws IOException {
        is.close();
    }

    /**
     * Refills the buffer from the input stream.
     *
     * @return false if the end of the stream was reached
     */
    private boolean fillBuffer() throws IOException {
        int count = is.read(buffer, 0, buffer.length);
        if (count < 0) {
            return false;
        }
        cursor = 0;
        bufferEnd = count;
        return true;
    }

    /**
     * Decodes the rest of a multi-byte UTF8 character whose lead byte
     * is given, refilling the buffer as needed.
     */
    private final int readCharTail(int c) throws IOException {
        if ((c & 0xc0) != 0xc0) {
            return onBadBytes();
        }

        //    Bits | Byte 1    | Byte 2    | Byte 3    | Byte 4    | Byte 5    | Byte 6
        //---------|-----------|-----------|-----------|-----------|-----------|----------
        //     7   | 0xxxxxxx  |           |           |           |           |
        //    11   | 110xxxxx  | 10xxxxxx  |           |           |           |
        //    16   | 1110xxxx  | 10xxxxxx  | 10xxxxxx  |           |           |
        //    21   | 11110xxx  | 10xxxxxx  | 10xxxxxx  | 10xxxxxx  |           |
        //    26   | 111110xx  | 10xxxxxx  | 10xxxxxx  | 10xxxxxx  | 10xxxxxx  |
        //    31   | 1111110x  | 10xxxxxx  | 10xxxxxx  | 10xxxxxx  | 10xxxxxx  | 10xxxxxx
        int tailByteCount;
        // smallest code point needing this many bytes; smaller values are overlong encodings
        int minValue;

        if ((c & 0x20) == 0) {
            tailByteCount = 1;
            c = (c & 0x1f);
            minValue = 0x80;
        } else if ((c & 0x10) == 0) {
            tailByteCount = 2;
            c = (c & 0x0f);
            minValue = 0x800;
        } else if ((c & 0x08) == 0) {
            tailByteCount = 3;
            c = (c & 0x07);
            minValue = 0x10000;
        } else if ((c & 0x04) == 0) {
            tailByteCount = 4;
            c = (c & 0x03);
            minValue = 0x200000;
        } else if ((c & 0x02) == 0) {
            tailByteCount = 5;
            c = (c & 0x01);
            minValue = 0x4000000;
        } else {
            return onBadBytes();
        }

        do { // read all the tail bytes
            if ((cursor == bufferEnd) && !fillBuffer()) {
                return onUnexpectedEof(c, tailByteCount, minValue);
            }

            int cn = buffer[cursor++];
            if ((cn & 0xc0) != 0x80) { // 1000 0000
                --cursor; // push back read byte
                return onBadBytes();
            }
            c = (c << 6) | (cn & 0x3f);
        } while (--tailByteCount != 0);

        if (c < minValue) { 
            return onBadBytes();
        }
        if (c > 65535) {
            return onNonJavaChar(c);
        }

        return c;
    }

    private int onBadBytes() throws IOException {
        if (throwOnBadUTF8) {
            throw new IOException("Bad UTF-8 bytes");
        } else {
            return BROKEN_UTF8_CHAR_MARK;
        }
    }

    private int onUnexpectedEof(int c, int tailByteCount, int minValue) throws IOException {
        return onBadBytes();
    }

    private int onNonJavaChar(int c) throws IOException {
        return NONJAVA_CHAR_MARK;
    }

}
