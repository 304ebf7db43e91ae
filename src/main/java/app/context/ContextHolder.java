/*
 * Holds the current Context and notifies listeners about it. setContext stores the context and
 * calls every registered listener with it, and addListener calls a new listener at once if a
 * context is already held. clearContext drops the context without notifying anyone.
 */
package app.context;

import android.content.Context;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import androidx.activity.contextaware.OnContextAvailableListener;

import kotlin.jvm.internal.Intrinsics;

public final class ContextHolder {
    private volatile Context context;
    private final Set<OnContextAvailableListener> listeners = new CopyOnWriteArraySet<>();

    public final void addListener(OnContextAvailableListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        Context ctx = this.context;
        if (ctx != null) {
            listener.onContextAvailable(ctx);
        }
        // A listener already in the set is not added a second time, even though it was still
        // called above.
        listeners.add(listener);
    }

    public final void clearContext() {
        this.context = null;
    }

    public final void setContext (Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        this.context = ctx;
        Iterator<OnContextAvailableListener> it = listeners.iterator();
        while (it.hasNext()) it.next().onContextAvailable(ctx);
    }
}
