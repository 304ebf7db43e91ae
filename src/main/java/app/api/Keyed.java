package app.api;

/**
 * Element with a name and a key that can test another object against itself.
 */
public interface Keyed extends Element {
    String getName();
    boolean matches(Object obj);
    String getKey();
}
