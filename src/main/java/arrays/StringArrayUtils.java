package arrays;

/**
 * Lookups in String arrays.
 */
public abstract class StringArrayUtils {

    /**
     * True when the array holds the value; a null array holds nothing.
     */
    public static boolean contains(String[] array, String value) {
        if (array == null) {
            return false;
        }
        for (String entry : array) {
            if (entry == null ? value == null : entry.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
