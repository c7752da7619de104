package ice.util;

/**
 * Constants shared by the library.
 */
public class Defs {

    /**
     * One shared zero-length array; with no elements, sharing it cannot leak changes.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

} // end class
