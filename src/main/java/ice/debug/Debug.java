package ice.debug;

/**
 * Debug reports of the library, written to System.err. The flags guard the
 * optional reports and are off by default; a caller may set them.
 */
public class Debug {

    /**
     * If true, callers print trace messages with {@link #trace(String)}.
     */
    public static boolean trace = false;

    /**
     * If true, callers print caught exceptions with {@link #ex(Throwable)}.
     */
    public static boolean ex = false;

    /**
     * Prints every time; checking the trace flag is left to the caller.
     */
    public static void trace(String message) {
        System.err.println(message);
    }

    /**
     * Prints every time; checking the ex flag is left to the caller.
     */
    public static void ex(Throwable throwable) {
        throwable.printStackTrace(System.err);
    }

    /**
     * Reports an internal error with the caller's stack. The caller goes on.
     */
    public static void bug() {
        // The Throwable is only built and printed, never thrown.
        new Throwable("Internal error").printStackTrace(System.err);
    }

} // end class
