package ice.util.alg;

import java.util.HashMap;

/**
 * A hash table whose operations synchronize on the lock given to the constructor.
 */
public class HashArray {

    /**
     * Code that synchronizes on the same lock cannot interleave with these operations.
     */
    private final Object lock;

    /**
     * A HashMap takes null keys and values, so get cannot tell a stored null from an absent key.
     */
    private final HashMap table = new HashMap();

    public HashArray(Object lock) {
        this.lock = lock;
    }

    public void put(Object key, Object value) {
        synchronized (lock) {
            table.put(key, value);
        }
    }

    /**
     * Returns the value of the key, or null for an unknown key.
     */
    public Object get(Object key) {
        synchronized (lock) {
            return table.get(key);
        }
    }

} // end class
