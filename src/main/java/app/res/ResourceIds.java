/*
 * Holds one int constant, assigned once in a static initializer.
 */
package app.res;

public abstract class ResourceIds {
    public static final int value;

    static {
        value = 2131230856;
    }
}
