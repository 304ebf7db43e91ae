/*
 * Caches LoadPath results keyed by three classes, reusing one lookup key across calls through an
 * AtomicReference. A missing path is stored as the emptyConverter placeholder: get returning null
 * means not cached, while isEmpty detects a cached absence.
 */
package app.registry;

import com.bumptech.glide.load.resource.transcode.UnitTranscoder;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;

import androidx.collection.ArrayMap;

import com.bumptech.glide.util.MultiClassKey;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class ResultCache {

    /**
     * Placeholder path over Object types, holding one decode path with no decoders and a
     * UnitTranscoder.
     */
    private static final LoadPath emptyConverter = new LoadPath(Object.class,Object.class,Object.class,Collections.singletonList(new DecodePath(Object.class,Object.class,Object.class,Collections.emptyList(),new UnitTranscoder(), null)), null);
    private final ArrayMap cache;
    private final AtomicReference pendingKey;

    public ResultCache()
    {
        this.cache = new ArrayMap();
        this.pendingKey = new AtomicReference();
    }

    private MultiClassKey obtainKey(Class type, Class target, Class kind)
    {
        // The pooled key is taken atomically so concurrent callers never share it; get hands it
        // back after the lookup.
        MultiClassKey pendingKey = (MultiClassKey) this.pendingKey.getAndSet(null);
        if (pendingKey == null)
            pendingKey = new MultiClassKey();

        pendingKey.set(type, target, kind);

        return pendingKey;
    }

    public LoadPath get(Class type, Class target, Class kind)
    {
        LoadPath result;
        MultiClassKey key = obtainKey(type, target, kind);

        synchronized (this.cache) {
            result = (LoadPath) this.cache.get(key);
        }

        this.pendingKey.set(key);

        return result;
    }

    public boolean isEmpty(LoadPath result)
    {
        return emptyConverter.equals(result);
    }

    public void put(Class type, Class target, Class kind, LoadPath value)
    {
        synchronized (this.cache) {
            // A fresh key is stored because the pooled one changes on later lookups; a null value
            // becomes the placeholder.
            this.cache.put(new MultiClassKey(type, target, kind), value == null ? emptyConverter : value);
        }
    }
}
