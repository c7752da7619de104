package ice.util.alg;

/**
 * Access to listeners kept as one listener object or as an array of them.
 */
public class Listeners {

    /**
     * Returns the i-th listener, or null past the last one.
     */
    public static Object get(Object listeners, int i) {
        // An array holds several listeners. Any other object, even null, counts as a single
        // listener at index 0. A negative index on an array throws.
        if (listeners instanceof Object[]) {
            Object[] array = (Object[])listeners;
            return (i < array.length) ? array[i] : null;
        }
        return (i == 0) ? listeners : null;
    }

} // end class
