/*
 * Registry of ResourceEncoder instances by class, kept in registration order. find returns the
 * first entry whose registered class equals the queried class or is a supertype of it, otherwise
 * null.
 */
package app.registry;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.ResourceEncoder;

public class ListenerRegistry {
    private final List<Entry> entries;

    public ListenerRegistry()
    {
        this.entries = new ArrayList();
    }

    public synchronized void add(Class type, ResourceEncoder listener) {
        this.entries.add(new Entry(type, listener));
    }

    public synchronized ResourceEncoder find(Class type) {
        int size = this.entries.size();
        // Both methods are synchronized, so add cannot change the list during this indexed scan.
        for (int i = 0; i < size; i++) {
            Entry entry = this.entries.get(i);
            if (entry.matches(type)) {
                return entry.listener;
            }
        }

        return null;
    }

    private static final class Entry {
        private final Class type;
        final ResourceEncoder listener;

        Entry(Class type, ResourceEncoder handler) {
            this.type = type;
            this.listener = handler;
        }

        boolean matches(Class candidate) {
            return this.type.isAssignableFrom(candidate);
        }
    }
}
