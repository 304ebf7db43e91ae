/*
 * Registry of Encoder instances by class. find returns the first registered encoder whose class
 * equals the queried class or is a supertype of it, so earlier registrations win; it returns null
 * when none match. Both methods lock on the registry.
 */
package app.registry;

import com.bumptech.glide.load.Encoder;

import java.util.ArrayList;
import java.util.List;

public class HandlerRegistry {

    private final List<HandlerEntry> handlers = new ArrayList<>();

    public synchronized void register(Class type, Encoder handler)
    {
        handlers.add(new HandlerEntry(type, handler));
    }

    public synchronized Encoder find(Class type)
    {
        for (HandlerEntry handlerEntry : handlers) {
            if (handlerEntry.matches(type))
                return handlerEntry.handler;
        }

        return null;
    }

    private static final class HandlerEntry
    {
        private final Class type;
        final Encoder handler;

        HandlerEntry(Class type, Encoder handler)
        {
            this.type = type;
            this.handler = handler;
        }

        boolean matches(Class candidate)
        {
            // Example: an entry registered for Object matches every class.
            return this.type.isAssignableFrom(candidate);
        }
    }
}
