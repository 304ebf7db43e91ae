/*
 * Cache of lists keyed by three classes, with lookups and inserts guarded by the map's lock.
 */
package app.registry;

import androidx.collection.ArrayMap;

import com.bumptech.glide.util.MultiClassKey;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ListCache {

    private final AtomicReference pendingKey;
    private final ArrayMap cache;

    public ListCache()
    {
        this.pendingKey = new AtomicReference();
        this.cache = new ArrayMap();
    }

    public List get(Class type, Class middle, Class target)
    {
        // The reusable lookup key is taken atomically, so two threads never mutate it at once. A
        // caller that finds none allocates its own, and the key is put back after the lookup.
        MultiClassKey pendingKey = (MultiClassKey) this.pendingKey.getAndSet(null);
        if (pendingKey == null)
            pendingKey = new MultiClassKey(type, middle, target);
        else
            pendingKey.set(type, middle, target);

        List result;

        synchronized (this.cache) {
            result = (List) this.cache.get(pendingKey);
        }

        this.pendingKey.set(pendingKey);

        return result;
    }

    public void put(Class type, Class middle, Class target, List value)
    {
        synchronized (this.cache) {
            // A fresh key is stored because the pooled lookup key is mutated by later gets.
            this.cache.put(new MultiClassKey(type, middle, target), value);
        }
    }
}
