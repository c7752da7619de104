/*
 * Decodes a byte stream as one char per byte through a fixed-size buffer, with cursor and
 * bufferEnd marking the unread part. Each read and skip refills the buffer only when it is empty,
 * then serves only what is buffered, so a short count does not mean end of input. It returns -1,
 * or 0 for skip, only when the stream reports its end. After setWin1252Mode, bytes 128 to 159 are
 * mapped through CharIO.
 */
package ice.util.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class ReaderLatin1 extends Reader {

    private InputStream is;
    private byte[] buffer;
    private int cursor;
    private int bufferEnd;
    private boolean win1252Mode;


    public ReaderLatin1(InputStream is) {
        this(is, CharIO.DEFAULT_DECODING_BUFFER_SIZE);
    }

    public ReaderLatin1(InputStream is, int bufferSize) {
        this.is = is;
        this.buffer = new byte[bufferSize];
    }

    /**
     * By default, Latin1 reader does not apply Win1252 char mapping (see CharIO.mapWin1252_128_159_toUnicode)
     */
    public final void setWin1252Mode() {
        win1252Mode = true;
    }

    // AS Reader
    public boolean ready() throws IOException {
        // True if bytes remain buffered or the stream reports that some are available.
        return (cursor != bufferEnd) || (is.available() > 0);
    }

    // AS Reader
    public int read() throws IOException {
        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return -1;
            }
        }
        int c = (0xff & buffer[cursor++]);
        if (win1252Mode  &&  (128 <= c  &&  c <= 159)) {
            c = CharIO.mapWin1252_128_159_toUnicode(c);
        }
        return c;
    }

    public int read(char[] chars, int offset, int length) throws IOException {
        if (length <= 0) {
            return 0;
        }
        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return -1;
            }
        }
        final byte[] buffer = this.buffer;
        // Copies only the buffered bytes without another refill, so the count can be below the
        // requested length.
        final int bufferLength = bufferEnd - cursor; // Note !!! not 'bufferEnd - offset'
        if (length > bufferLength) { 
            length = bufferLength;
        }
        int left = length;
        int idx = cursor;
        do {
            int c = (0xff & buffer[idx++]);
            if (win1252Mode  &&  (128 <= c  &&  c <= 159)) {
                c = CharIO.mapWin1252_128_159_toUnicode(c);
            }
            chars[offset++] = (char)c;
        } while (--left != 0);
        cursor = idx;
        return length;
    }

    public long skip(long length) throws IOException {
        if (length <= 0) {
            return 0;
        }
        if (cursor == bufferEnd) {
            if (!fillBuffer()) {
                return 0;
            }
        }
        // Skips within the current buffer only; a larger request returns the smaller number
        // actually skipped.
        int bufferLength = bufferEnd - cursor;
        if (length > bufferLength) {
            length = bufferLength;
            cursor = bufferEnd;
        } else {
            cursor += length;
        }

        return length;
    }

    // AS Reader
    public void close() throws IOException {
        is.close();
    }

    /**
     * Returns false only at end of stream, leaving cursor and bufferEnd unchanged.
     */
    private boolean fillBuffer() throws IOException {
        int count = is.read(buffer, 0, buffer.length);
        if (count < 0)
            return false;
        cursor = 0;
        bufferEnd = count;
        return true;
    }


} // class ReaderLatin1
