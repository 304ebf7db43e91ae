/*
 * Declares a pool contract: take objects with acquire and return them with release.
 */
package app.pool;

public interface Pool {
  boolean release(Object instance);

  Object acquire();
}
