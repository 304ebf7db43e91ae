/*
 * Abstract class that declares no fields or methods.
 */
package app.collect;

public abstract class AbstractTag {
}
