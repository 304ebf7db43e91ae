package app.flow

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * The mutable copy is written back through updateData, and the stored Preferences are returned.
 */
suspend fun DataStore<Preferences>.collectWith(transform: suspend (MutablePreferences) -> Unit): Preferences {
    return updateData { preferences ->
        // apply the changes to a mutable copy and store that copy
        val mutablePreferences = preferences.toMutablePreferences()
        transform(mutablePreferences)
        mutablePreferences
    }
}
