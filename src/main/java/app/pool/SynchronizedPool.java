/*
 * Makes the androidx SimplePool usable from several threads by running acquire and release under
 * one private lock, with at most maxSize objects held.
 */
package app.pool;

import androidx.core.util.Pools.SimplePool;
import kotlin.jvm.internal.Intrinsics;

public class SynchronizedPool extends SimplePool {
  private final Object lock = new Object();

  public SynchronizedPool(int maxSize) {
    super(maxSize);
  }

  @Override
  public boolean release(Object instance) {
    // A null instance throws here, before the lock is taken.
    Intrinsics.checkNotNullParameter(instance, "instance");
    synchronized (lock) {
      return super.release(instance);
    }
  }

  @Override
  public Object acquire() {
    synchronized (lock) {
      return super.acquire();
    }
  }
}
