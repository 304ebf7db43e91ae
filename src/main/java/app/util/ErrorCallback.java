/*
 * Receives an exception reported by a utility method instead of printing it.
 */
package app.util;

public interface ErrorCallback
{
    void onError(Exception exception);
}
