/*
 * Groups ResourceDecoder bindings under string keys, each binding recording an input and an output
 * class. Lookups walk the keys in list order and, within a key, the bindings in insertion order;
 * reorder changes the key order. All public methods synchronize on the registry.
 */
package app.registry;

import com.bumptech.glide.load.ResourceDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterceptorRegistry {

    /**
     * Key order used by lookups; bindings maps each key to its list of Binding entries.
     */
    private final List keys;
    private final Map bindings;

    public InterceptorRegistry()
    {
        this.keys = new ArrayList();
        this.bindings = new HashMap();
    }

    /**
     * Adds key to the order list on first use and creates its empty binding list.
     */
    private synchronized List bindingsFor(String key)
    {
        if (!this.keys.contains(key))
            this.keys.add(key);

        List binding = (List) this.bindings.get(key);
        if (binding == null) {
            binding = new ArrayList();
            this.bindings.put(key, binding);
        }

        return binding;
    }

    public synchronized void add(String key, ResourceDecoder value, Class first, Class second)
    {
        List bindings = this.bindingsFor(key);
        bindings.add(new Binding(first, second, value));
    }

    public synchronized List findAll(Class type, Class output)
    {
        List result = new ArrayList();

        for (String interceptor : (List<String>) this.keys) {
            List bindings = (List) this.bindings.get(interceptor);
            if (bindings == null)
                continue;

            for (Binding binding : (List<Binding>) bindings) {
                if (!binding.matches(type, output))
                    continue;

                result.add(binding.key);
            }
        }

        return result;
    }

    public synchronized List findDistinct(Class type, Class input)
    {
        List result = new ArrayList();

        for (String interceptor : (List<String>) this.keys) {
            List bindings = (List) this.bindings.get(interceptor);
            if (bindings == null)
                continue;

            for (Binding binding : (List<Binding>) bindings) {
                // Each output type is collected once, in the order it is first found.
                if (!binding.matches(type, input) || result.contains(binding.outputType))
                    continue;

                result.add(binding.outputType);
            }
        }

        return result;
    }

    /**
     * Example: keys [a, b, c] reordered with [c, x] become [c, x, a, b], the listed keys first as
     * given, then the old keys not named.
     */
    public synchronized void reorder(List indices)
    {
        List keys = new ArrayList(this.keys);

        this.keys.clear();

        for (String key : (List<String>) indices)
            this.keys.add(key);

        for (String key : (List<String>) keys) {
            if (indices.contains(key))
                continue;

            this.keys.add(key);
        }

    }

    private static class Binding
    {
        final ResourceDecoder key;
        private final Class inputType;
        final Class outputType;

        public Binding(Class inputType, Class outputType, ResourceDecoder key)
        {
            this.inputType = inputType;
            this.outputType = outputType;
            this.key = key;
        }

        public boolean matches(Class input, Class output)
        {
            // Matches when the queried input is the binding's input type or a subtype of it, and
            // the binding's output type is the requested class or a subtype of it.
            return this.inputType.isAssignableFrom(input) && output.isAssignableFrom(this.outputType);
        }
    }
}
