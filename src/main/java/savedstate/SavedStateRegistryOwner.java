package savedstate;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

/**
 * An interface for objects that owns a {@link SavedStateRegistry}.
 */
public interface SavedStateRegistryOwner extends LifecycleOwner {
    /**
     * Returns owner's {@link SavedStateRegistry}.
     */
    SavedStateRegistry getSavedStateRegistry();
}
