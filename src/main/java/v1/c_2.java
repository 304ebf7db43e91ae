/*
 * Holds one int constant, assigned once in the static initializer.
 */
package v1;

public abstract class c_2 {
    public static final int a;

    static {
        a = 2131297281;
    }
}
