package app.registry;

import app.config.DefaultConfig;

import app.converter.Converter;
import app.converter.ConverterEntry;

import app.map.TypeMap;

import app.type.TypeTriple;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread-safe Converter cache keyed by three classes. A null value is stored as a shared empty
 * marker, so "looked up, nothing found" differs from "never looked up".
 */
public class ResultCache {

    private static final Converter emptyConverter = new Converter(Object.class,Object.class,Object.class,Collections.singletonList(new ConverterEntry(Object.class,Object.class,Object.class,Collections.emptyList(),new DefaultConfig(), null)), null);
    private final TypeMap cache;
    private final AtomicReference pendingKey;

    public ResultCache()
    {
        this.cache = new TypeMap();
        this.pendingKey = new AtomicReference();
    }

    /**
     * Reuses one spare key to avoid an allocation per lookup; getAndSet hands it to at most one
     * caller at a time, and others allocate.
     */
    private TypeTriple obtainKey(Class type, Class target, Class kind)
    {
        TypeTriple pendingKey = (TypeTriple) this.pendingKey.getAndSet(null);
        if (pendingKey == null)
            pendingKey = new TypeTriple();

        pendingKey.set(type, target, kind);

        return pendingKey;
    }

    public Converter get(Class type, Class target, Class kind)
    {
        Converter result;
        TypeTriple key = obtainKey(type, target, kind);

        synchronized (this.cache) {
            result = (Converter) this.cache.get(key);
        }

        // The key is returned for reuse only after the map lookup is finished.
        this.pendingKey.set(key);

        return result;
    }

    /**
     * True only for the marker stored in place of null; a plain miss from get returns null.
     */
    public boolean isEmpty(Converter result)
    {
        return emptyConverter.equals(result);
    }

    public void put(Class type, Class target, Class kind, Converter value)
    {
        synchronized (this.cache) {
            // A fresh key is stored because the map keeps it, while the spare key is changed by
            // later lookups.
            this.cache.put(new TypeTriple(type, target, kind), value == null ? emptyConverter : value);
        }
    }
}
