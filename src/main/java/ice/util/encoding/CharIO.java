/*
 * Resolves encoding names from callers or HTTP content types into the names used inside the class,
 * and builds Readers for them. UTF8 and ISO8859_1 go to the package's own ReaderUTF8 and
 * ReaderLatin1, while the platform default and other names go to InputStreamReader. Resolution
 * returns the shared constant strings themselves, so createBaseReader and getEncodingLanguage can
 * test the result with ==. Two lazily filled tables share one lock: an alias table that
 * addEncodingAlias can extend, and an encoding-to-language table. Standalone UTF-8 string
 * conversions, Windows-1252 mapping of codes 128 to 159, and locale and charset-id helpers sit
 * alongside.
 */
package ice.util.encoding;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.text.BreakIterator;
import java.util.Locale;

/**
 * Methods for specialized I/O support as internationalization, conversion 
 * between character-byte streams and strings.
 */
public class CharIO {

    /**
     * Size in bytes of the buffer that each reader made by createBaseReader allocates.
     */
    public static final int DEFAULT_DECODING_BUFFER_SIZE = 4096;

    public static final String ENC_UTF8="UTF8";

    public static final String ENC_ISO8859_1="ISO8859_1";

    /**
     * This is computed during class initialization, before initLock below is assigned.
     * buildDefaultEncoding therefore passes isDefault true, which keeps resolveEncodingAliases
     * away from this still-null field and from the alias table's lock.
     */
    private static final String defaultEncoding = buildDefaultEncoding();

    private static final Object initLock = new Object();

    /**
     * Maps an upper-cased alias to an internal name; it is built on first use by getOtherAliases.
     */
    private static HashArray otherEncodingAliases;

    /**
     * Map of encoding name to language name
     */
    private static HashArray encodingToLanguageMap;

    /**
     * Learns the platform default by asking an InputStreamReader over an empty stream for its
     * encoding name. It then folds that name onto ENC_UTF8 or ENC_ISO8859_1 when it is one of
     * their spellings, so a UTF-8 default also gets the built-in UTF-8 reader.
     */
    private static String buildDefaultEncoding() {
        ByteArrayInputStream bs = new ByteArrayInputStream(Defs.EMPTY_BYTE_ARRAY);
        InputStreamReader isr = new InputStreamReader(bs); // uses default encoding
        String namingEncoding = isr.getEncoding();
        return resolveEncodingAliases(namingEncoding,true);
    }

    public static String getDefaultEncoding() { return defaultEncoding; }

    /**
     * Maps a name onto ENC_UTF8 or ENC_ISO8859_1 when it is a known spelling of those, onto
     * defaultEncoding when it matches it, or through the alias table; otherwise ename comes back
     * unchanged. The length picks one candidate spelling, or one of two by first char, and
     * compareEncodings checks it in full. Example: "utf-8" has length 5 and starts with 'u', so it
     * matches "UTF_8" and yields ENC_UTF8. "Shift_JIS" has length 9, fails against "ISO8859_1",
     * and is found as "SHIFT_JIS", giving "SJIS".
     */
    private static String resolveEncodingAliases(String ename, 
                                                 boolean isDefault) 
    {
        String aliased = null;
        // Default result for every candidate that is not a UTF-8 spelling.
        String alias = ENC_ISO8859_1;

        switch (ename.length()) {
            case 4:
                aliased = "UTF8";
                alias = ENC_UTF8;
                break;
            case 5:
                switch (ename.charAt(0)) {
                    case 'A': case 'a':
                        aliased = "ASCII"; 
                        break;
                    case 'U': case 'u':
                        aliased = "UTF_8"; 
                        alias = ENC_UTF8;
                        break;
                }
                break;
            case 6:
                switch (ename.charAt(0)) {
                    case '8':
                        aliased = "8859_1";
                        break;
                    case 'L': case 'l':
                        aliased = "LATIN1"; 
                        break;
                }
                break;
            case 7:
                switch (ename.charAt(0)) {
                case 'L': case 'l':
                    aliased = "LATIN_1"; 
                    break;
                case 'U': case 'u':
                    aliased = "UNICODE"; 
                    alias = ENC_UTF8;
                    break;
                }
                break;
            case 8:
                aliased = "US_ASCII"; 
                break;
            case 9:
                aliased = "ISO8859_1";
                break;
            case 10:
                aliased = "ISO_8859_1";
                break;
        }

        // By construction of the switch, the candidate has the same length as ename, so comparing
        // that many chars checks the whole name.
        if ((aliased != null) && compareEncodings(ename, aliased, ename.length())) {
            return alias; 
        }
        // Skipped while defaultEncoding itself is being computed, when that field and the lock are
        // not yet set.
        if (!isDefault) {
            int ename_len = ename.length();
            // Returning the field instance rather than ename lets createBaseReader recognise the
            // default by identity.
            if ((ename_len == defaultEncoding.length()) &&
                compareEncodings(ename, defaultEncoding, ename_len))
            {
                return defaultEncoding;
            }

            String upcasedEName = normalizeEncodingAlias(ename);
            String altName = (String)getOtherAliases().get(upcasedEName);
            if (altName != null)
                return altName;
        }
        return ename;
    }

    /**
     * Keys must be upper case because lookups upper-case the name first. Values are the names that
     * the rest of the class and InputStreamReader receive.
     */
    private static void fillOtherAliases(HashArray table) {
        table.put("X-SJIS",             "SJIS");
        table.put("SHIFT-JIS",          "SJIS");
        table.put("SHIFT_JIS",          "SJIS");
        table.put("ISO-2022-JP",        "ISO2022JP");
        table.put("VISUAL",             "ISO8859_8");
        table.put("ISO-8859-8 VISUAL",  "ISO8859_8");
        table.put("MACINTOSH",            "MacRoman");
    }

    /**
     * Builds the table once under initLock, rechecking inside the lock so two first callers do not
     * both fill it. The field is assigned only after the table is filled.
     */
    private static HashArray getOtherAliases() {
        HashArray table = otherEncodingAliases;
        if (table == null) {
            synchronized (initLock) {
                table = otherEncodingAliases;
                if (table == null) {
                    table = new HashArray(initLock);
                    fillOtherAliases(table);
                    otherEncodingAliases = table;
                }
            }
        }
        return table;
    }

    /**
     * The alias is upper-cased the same way lookups are, so later names match it whatever their
     * case.
     */
    public static void addEncodingAlias(String aliasName, String javaName) {
        getOtherAliases().put(normalizeEncodingAlias(aliasName), javaName);
    }

    // Compares the first enc2_len chars case-insensitively, treating '-' and '_' as equal.
    private static boolean compareEncodings(String enc1, String enc2, int enc2_len) { 
        if (enc1 == enc2) {
            return true;
        }
        // Walks from the last char to the first. enc1 must have at least enc2_len chars, which
        // both callers ensure by matching lengths first.
        int i = enc2_len;
        for (;  i != 0;  ) {
            --i;
            int c1 = enc1.charAt(i);
            // Only ASCII letters are case-folded and only '-' is mapped to '_'. So "utf-8" equals
            // "UTF_8", while every other character must match exactly.
            if (c1 == '-') {
                c1 = '_';
            } else if ('a' <= c1 && c1 <= 'z') {
                c1 = c1 - ('a' - 'A');
            }
            int c2 = enc2.charAt(i);
            if (c2 == '-') {
                c2 = '_';
            } else if ('a' <= c2 && c2 <= 'z') {
                c2 = c2 - ('a' - 'A');
            }
            if (c1 != c2) {
                return false;
            }
        }
        return true;
    }
    /**
     * Locale.ENGLISH makes the upper-casing independent of the platform locale, so keys such as
     * "SHIFT_JIS" match under any user settings.
     */
    private static String normalizeEncodingAlias(String encName) {
        return encName.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Returns null rather than a default reader when the encoding cannot be used.
     */
    public static Reader createInputStreamReader(InputStream istr, String encoding) {
        return createInputStreamReader(istr, encoding, false);
    }

    /**
     * A null encoding selects the default. Names that resolve to UTF8, ISO8859_1 or the default
     * get their reader from createBaseReader. Any other name is tried with InputStreamReader; if
     * that fails the result is null, or a default-encoding reader when fallbackToDefault is set.
     */
    public static Reader createInputStreamReader(InputStream istr, String encoding,
                                                 boolean fallbackToDefault) {
        String javaEncoding;
        Reader reader = null;
        if (encoding == null) {
            javaEncoding = defaultEncoding;
        }
        else {
            javaEncoding = resolveEncodingAliases(encoding, false);
        }
        // Null here means the name is none of the three built-in cases.
        reader = createBaseReader(istr, javaEncoding);

        if (reader == null) {
            try {
                InputStreamReader istr_r = new InputStreamReader(istr, javaEncoding);
                // Used only by the trace below, to report the name InputStreamReader settled on.
                javaEncoding = istr_r.getEncoding(); // actual Java encoding name
                reader = istr_r;
            }
            catch (UnsupportedEncodingException uee) {
                if (Debug.ex) Debug.ex(uee);
            }
            catch (RuntimeException e) { // NullPointerException many others are possible here
                if (Debug.ex) Debug.ex(e);
            }

            if (reader == null) {
                if (!fallbackToDefault) {
                    reader = null;
                }
                else {
                    javaEncoding = defaultEncoding;
                    // defaultEncoding is passed as the field instance, so createBaseReader always
                    // returns a reader here.
                    reader = createBaseReader(istr, defaultEncoding);
                }
            }

        }

        if (Debug.trace) {
            if (reader != null) {
                Debug.trace("Given encoding=("+encoding+") Java name=("+javaEncoding+")");
            }
        }
        return reader;
    }

    /**
     * The branches compare by identity, so only the constants or strings returned from
     * resolveEncodingAliases match, and an equal but separate string yields null. The UTF-8 reader
     * substitutes a mark for bad sequences instead of throwing. The Latin-1 reader maps bytes 128
     * to 159 through Windows-1252.
     */
    private static Reader createBaseReader(InputStream istr, String javaEncoding) {
        Reader reader;
        if (javaEncoding == ENC_UTF8) {
            ReaderUTF8 utfReader = new ReaderUTF8(istr, DEFAULT_DECODING_BUFFER_SIZE);
            utfReader.setThrowOnBadUTF8(false);
            reader = utfReader;
        }
        else if (javaEncoding == ENC_ISO8859_1) {
            ReaderLatin1 latin1Reader = new ReaderLatin1(istr, DEFAULT_DECODING_BUFFER_SIZE);
            latin1Reader.setWin1252Mode();
            reader = latin1Reader;
        }
        else if (javaEncoding == defaultEncoding) {
            reader = new InputStreamReader(istr); // use default encoding
        }
        else {
            reader = null;
        }
        return reader;
    }

    /**
     * Creates a reader for the content of the given connection,
     * using the charset of its content type.
     */
    public static Reader createURLReader(URLConnection conn) throws IOException {
        String encoding = null;
        String contentType = conn.getContentType();
        // The charset position is found in a lower-cased copy but applied to the original, so the
        // value keeps its case. For text/html; charset="utf-8"; q=1, the text after "charset=" is
        // split at ';', its quotes become spaces, and trimming leaves utf-8.
        int at = (contentType == null) ? -1 : contentType.toLowerCase(Locale.ENGLISH).indexOf("charset=");
        if (at >= 0) {
            encoding = contentType.substring(at + 8).split(";")[0].replace('"', ' ').trim();
        }
        InputStream istr = conn.getInputStream();
        if (istr == null) {
            if (Debug.trace) {
                Debug.trace(  "ALERT: "+conn.getClass().getName()
                            + ".getInputStream() returns null for "+conn.getURL()
                            +". Check it is OK."
                           );
            }
            // A null stream is reported as end of input rather than passed on to a reader.
            throw new EOFException();
        }
        // With fallbackToDefault set, an unknown or missing charset still yields a
        // default-encoding reader.
        return createInputStreamReader(istr, encoding, true);
    }    

    /**
    * Return a BreakIterator customized for certain languages
    */
    public static BreakIterator getBreakIterator(Locale locale) {
        // Returns a word iterator only for the six listed language codes and null for every other
        // locale, so callers must handle null.
        String language_code = locale.getLanguage();
        if ( language_code.equals("ja") 
             || language_code.equals("zh")
             || language_code.equals("th")
             || language_code.equals("lo")
             || language_code.equals("km")
             || language_code.equals("my")
           ) 
        {
            return BreakIterator.getWordInstance(locale); 
        }

        return null;
    }

    /**
     * Keys are resolved internal names in exact case, because getEncodingLanguage looks up the
     * output of resolveEncodingAliases. Values are two-letter language codes suitable for Locale.
     */
    private static void fillEncodingToLanguageMap(HashArray table) {
        table.put("Big5", "zh");
        table.put("Big5_HKSCS", "zh");
        table.put("EUC_CN", "zh");
        table.put("EUC_TW", "zh");
        table.put("GB18030", "zh");
        table.put("GBK", "zh");
        table.put("ISO2022CN", "zh");
        table.put("Cp1255", "he");
        table.put("ISO8859_8", "he");
        table.put("EUC_KR", "ko");
        table.put("ISO2022KR", "ko");
        table.put("Johab", "ko");
        table.put("MS949", "ko");
        table.put("EUC_JP", "ja");
        table.put("ISO2022JP", "ja");
        table.put("JISAutoDetect", "ja");
        table.put("SJIS", "ja");
        table.put("MS932", "ja");
        table.put("Cp857", "tr");
        table.put("Cp1254", "tr");
        table.put("ISO8859_9", "tr");
        table.put("MacTurkish", "tr");
    }

    /**
     * Same one-time build under initLock as getOtherAliases.
     */
    private static HashArray encodingToLanguageMap() {
        HashArray table = encodingToLanguageMap;

        if (table == null) {
            synchronized (initLock) {
                table = encodingToLanguageMap;
                if (table == null) {
                    table = new HashArray(initLock);
                    fillEncodingToLanguageMap(table);
                    encodingToLanguageMap = table;
                }
            }
        }
        return table;
    }

    /**
    * Returns the language name for the given encoding, or null if none is known
    */
    public static String getEncodingLanguage(String encoding) {
        // Aliases are resolved first, so "Shift_JIS" becomes "SJIS" and then "ja"; a name with no
        // entry yields null.
        String javaEncoding = resolveEncodingAliases(encoding, false);
        String language = null;
        // The two built-in encodings have no language, so the lookup is skipped for them. The
        // identity test works because resolution returns those very constants.
        if (javaEncoding != ENC_ISO8859_1  &&  javaEncoding != ENC_UTF8) {
            language = (String)encodingToLanguageMap().get(javaEncoding);
        }
        return language;
    }

    public static Locale getEncodingLocale(String encoding) {
        String language = getEncodingLanguage(encoding);
        // Builds a language-only locale, for example "ja" for SJIS, or returns null when no
        // language is known.
        return (language != null? new Locale(language, "","") : null);
    }

    public static final int CHARSET_DEFAULT = 0;
    public static final int CHARSET_WINDOWS_1255 = 1;
    public static final int CHARSET_VISUAL = 2;
    public static final int CHARSET_ISO8859_8 = 3;

    /**
     * Matches exact names ignoring case, so "windows_1255" or any other spelling gives
     * CHARSET_DEFAULT. A null encoding throws NullPointerException.
     */
    public static int getCharsetId(String encoding) {
        int id;

        if (encoding.equalsIgnoreCase("windows-1255")) {
            id = CHARSET_WINDOWS_1255;
        }
        else if (encoding.equalsIgnoreCase("visual")) {
            id = CHARSET_VISUAL;
        }
        else if (  encoding.equalsIgnoreCase("iso-8859-8")
                   || encoding.equalsIgnoreCase("ISO8859_8") )
        {
            id = CHARSET_ISO8859_8;
        }
        else {
            id = CHARSET_DEFAULT;
        }

        return id;
    }

    /**
     * Decodes length bytes from offset into one String. The first malformed, truncated, overlong
     * or above-0xFFFF sequence throws IOException, so no partial result is returned. The char
     * array is sized to length because each byte yields at most one char.
     */
    public static String utf8ToStr(byte[] bytes, int offset, int length) 
        throws IOException 
    {
        char[] chars = new char[length];
        int offEnd = offset + length;
        int outIdx = 0;
        boolean invalid = false; 

        // note: compare with ice.util.encoding.ReaderUTF8

        while (offset != offEnd) {
            // Bytes are signed, so any byte of 0x80 or above arrives negative and takes the
            // multi-byte path, while ASCII is copied directly.
            int c = bytes[offset++]; 
            if (c < 0) {
                // UTF-8 encoding form:
                // Bits of            | Code point
                // code point         | threshold
                //--------------------|------------------
                //  7                 |             127
                // 11                 |            2047
                // 16                 |           65535
                // 21                 |         2097151
                // 26                 |        67108863
                // 31                 |      2147483647
                //
                //    Bits | Byte 1    | Byte 2    | Byte 3    | Byte 4    | Byte 5    | Byte 6
                //---------|-----------|-----------|-----------|-----------|-----------|----------
                //     7   | 0xxxxxxx  |           |           |           |           |
                //    11   | 110xxxxx  | 10xxxxxx  |           |           |           |
                //    16   | 1110xxxx  | 10xxxxxx  | 10xxxxxx  |           |           |
                //    21   | 11110xxx  | 10xxxxxx  | 10xxxxxx  | 10xxxxxx  |           |
                //    26   | 111110xx  | 10xxxxxx  | 10xxxxxx  | 10xxxxxx  | 10xxxxxx  |
                //    31   | 1111110x  | 10xxxxxx  | 10xxxxxx  | 10xxxxxx  | 10xxxxxx  | 10xxxxxx
                if ((c & 0xc0) != 0xc0) {
                    // A negative byte without both top bits set is a continuation byte where a
                    // lead byte is required.
                    invalid = true;
                    break;
                }
                
                int tailByteCount, minValue;
                // The first zero bit of the lead byte sets how many tail bytes follow and the
                // smallest value that length may encode. Example: for C3 A9, lead 0xC3 gives one
                // tail byte and payload 0x03. The tail adds 0x29, giving (0x03 << 6) | 0x29 =
                // 0xE9, which is at least 0x80, so U+00E9 is stored.
                if ((c & 0x20) == 0) {
                    tailByteCount = 1;
                    c = (c & 0x1f);
                    minValue = 0x80;
                }
                else if ((c & 0x10) == 0) {
                    tailByteCount = 2;
                    c = (c & 0x0f);
                    minValue = 0x800;
                }
                else if ((c & 0x08) == 0) {
                    tailByteCount = 3;
                    c = (c & 0x07);
                    minValue = 0x10000;
                }
                else if ((c & 0x04) == 0) {
                    tailByteCount = 4;
                    c = (c & 0x03);
                    minValue = 0x200000;
                }
                else if ((c & 0x02) == 0) {
                    tailByteCount = 5;
                    c = (c & 0x01);
                    minValue = 0x4000000;
                }
                else {
                    invalid = true;
                    break;
                }

                // Rejects a sequence cut off by the end of the range before reading past offEnd.
                if (offset + tailByteCount > offEnd) {
                    invalid = true;
                    break;
                }

                // read all the tail bytes
                do {
                    int cn = bytes[offset++];
                    /* Check bits: 10xxxxxx */
                    if ((cn & 0xc0) != 0x80) {
                        invalid = true;
                        break;
                    }
                    c = (c << 6) | (cn & 0x3f);
                } while (--tailByteCount != 0);

                // A value below minValue is an overlong form, such as C0 80 decoding to 0, and a
                // value above 0xFFFF does not fit in one char.
                if (invalid || c < minValue || c > 0xffff) { // Invalid UTF-8 char or too large value
                    invalid = true;
                    break;
                }
            }
            chars[outIdx++] = (char)c;
        }

        if (invalid) {
            throw new IOException("Bad UTF-8 bytes");
        }

        return new String(chars, 0, outIdx);
    }

    /**
     * Encodes each char on its own into one, two or three bytes, so a surrogate pair becomes two
     * three-byte sequences. A first pass counts the bytes so the array is allocated once at its
     * exact size.
     */
    public static byte[] strToUTF8(String str) {
        int length = str.length();
        char[] chars = new char[length];
        str.getChars(0, length, chars, 0);

        int utf8ByteCount = length; // optimal case: all ascii chars
        
        // analyzing utf8 encoded length of string
        for (int idx = 0; idx != length; ++idx) {
            char c = chars[idx];
            // A char above 0x7F needs a second byte and one above 0x7FF a third; 'é' (0xE9) counts
            // two.
            if ((c & ~0x7f) != 0) {
                ++utf8ByteCount;
                if ((c & ~0x7ff) != 0) {
                    ++utf8ByteCount;
                }
            }
        }

        // encode string to utf8
        byte[] bytes = new byte[utf8ByteCount];
        int outIdx = 0;
        for (int idx = 0; idx != length; ++idx) {
            int c = chars[idx];
            if ((c & ~0x7f) != 0) {
                if ((c & ~0x7ff) == 0) {
                    // For 0xE9 this writes 0xC0 | (0xE9 >>> 6) = 0xC3, and the shared step below
                    // then writes 0x80 | 0x29 = 0xA9.
                    bytes[outIdx++] = (byte)(0xc0 | (c >>> 6));
                }
                else {
                    bytes[outIdx++] = (byte)(0xe0 | (c >>> 12));
                    bytes[outIdx++] = (byte)(0x80 | ((c >>> 6) & 0x3f));
                }
                // The low six bits go into the final byte for both multi-byte lengths, so this
                // step is shared.
                c = 0x80 | (c & 0x3f);
            }
            bytes[outIdx++] = (byte)c;
        }

        // Checks that the encoding pass wrote exactly as many bytes as the counting pass
        // predicted.
        if (outIdx != utf8ByteCount) {
            Debug.bug();
        }

        return bytes;
    }

    /**
     * Returns the char at index c - 128 of a 32-entry table. Any c outside 128 to 159 throws
     * StringIndexOutOfBoundsException, so callers check the range first, as ReaderLatin1 does.
     */
    public static int mapWin1252_128_159_toUnicode(int c) {
        final String winMapping = "\u20AC\u0081\u201A\u0192\u201E\u2026\u2020\u2021\u02C6\u2030\u0160\u2039\u0152\u008D\u017D\u008F\u0090\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u02DC\u2122\u0161\u203A\u0153\u009D\u017E\u0178";
        return winMapping.charAt(c-128);
    }


} // end class
