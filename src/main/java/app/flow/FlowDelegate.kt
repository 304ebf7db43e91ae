/*
 * Wraps another Preferences DataStore, forwarding reads unchanged and freezing each update's
 * result before the delegate stores it.
 */
package app.flow

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class FlowDelegate(private val delegate: DataStore<Preferences>) : DataStore<Preferences> {
    override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences): Preferences {
        // The transform must return a MutablePreferences, such as one from toMutablePreferences();
        // any other Preferences fails the cast with ClassCastException.
        return delegate.updateData { value ->
            val transformed = transform(value)
            // the result is sealed before it is handed back to the delegate
            (transformed as MutablePreferences).freeze()
            transformed
        }
    }

    override val data: Flow<Preferences>
        get() = delegate.data
}
