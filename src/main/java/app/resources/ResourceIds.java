/*
 * Holds a fixed integer resource identifier as a shared static constant.
 */
package app.resources;

public abstract class ResourceIds
{
    public static final int layoutId = 2131820586;

}
