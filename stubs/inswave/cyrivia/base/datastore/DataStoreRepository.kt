// Stands in for the host framework's preference store, on androidx DataStore.
package inswave.cyrivia.base.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** The plug-in's own preferences. */
val Context.appPluginDatastore: DataStore<Preferences> by preferencesDataStore(name = "app_plugin")

/** The host's own preferences. */
internal val Context.cyriViaDatastore: DataStore<Preferences> by preferencesDataStore(name = "cyrivia")

class DataStoreRepository(private val dataStore: DataStore<Preferences>) {
    suspend fun <T> getData(key: Preferences.Key<T>, default: T): T = dataStore.data.first()[key] ?: default

    suspend fun <T> setData(key: Preferences.Key<T>, value: T) {
        dataStore.edit { it[key] = value }
    }

    suspend fun <T> removeData(key: Preferences.Key<T>) {
        dataStore.edit { it.remove(key) }
    }

    suspend fun clearDataStore() {
        dataStore.edit { it.clear() }
    }
}
