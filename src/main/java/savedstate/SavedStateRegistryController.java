/*
 * Ties a SavedStateRegistry to its owner's lifecycle. performAttach has to run while the lifecycle
 * is still INITIALIZED: it registers a Restarter, attaches the registry and sets isRestored.
 * performRestore attaches first if needed and restores only before STARTED. performSave writes the
 * registry's state into the given bundle. Instances come only from create, through the Companion.
 */
package savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Controls and holds the {@link SavedStateRegistry} for an {@link SavedStateRegistryOwner}.
 * <p>
 * {@link #performRestore(Bundle)} calls {@link #performAttach()} first if that has not happened yet.
 * <p>
 * Call {@link #performSave} to save the registry's state into the given {@code Bundle}.
 */
final public class SavedStateRegistryController {
    public static final Companion Companion = new Companion(null);

    private final SavedStateRegistryOwner owner;
    private final SavedStateRegistry registry;
    private boolean isRestored;

    private SavedStateRegistryController(SavedStateRegistryOwner owner2) {
        this.owner = owner2;
        this.registry = new SavedStateRegistry();
    }

    public static final SavedStateRegistryController create(SavedStateRegistryOwner owner) {
        return Companion.create(owner);
    }

    public final SavedStateRegistry getSavedStateRegistry() {
        return this.registry;
    }

    public final void performAttach() {
        Lifecycle lifecycle = this.owner.getLifecycle();
        // Attaching outside INITIALIZED throws, so a second performAttach after the owner has
        // moved on fails.
        if (lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED) {
            lifecycle.a(new Restarter(this.owner));
            this.registry.performAttach(lifecycle);
            // The flag records that attach has happened, so performRestore does not attach a
            // second time.
            this.isRestored = true;
            return;
        }
        throw new IllegalStateException("Restarter must be created only during owner's initialization stage".toString());
    }

    public final void performRestore(Bundle savedState) {
        if (!this.isRestored) {
            performAttach();
        }
        Lifecycle lifecycle = this.owner.getLifecycle();
        // Restoring is allowed while the state is below STARTED, such as INITIALIZED or CREATED.
        // At STARTED or RESUMED it throws, and the message includes the current state.
        if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            this.registry.performRestore(savedState);
            return;
        }
        throw new IllegalStateException(("performRestore cannot be called when owner is " + lifecycle.getCurrentState()).toString());
    }

    public final void performSave(Bundle outBundle) {
        Intrinsics.checkNotNullParameter(outBundle, "outBundle");
        this.registry.performSave(outBundle);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final SavedStateRegistryController create(SavedStateRegistryOwner owner) {
            Intrinsics.checkNotNullParameter(owner, "owner");
            // The null marker only selects the constructor that takes a DefaultConstructorMarker.
            return new SavedStateRegistryController(owner, null);
        }
    }

    public SavedStateRegistryController(SavedStateRegistryOwner savedStateRegistryOwner, DefaultConstructorMarker marker) {
        this(savedStateRegistryOwner);
    }
}
