package storage

import android.content.Context
import android.content.SharedPreferences

/**
 * MODE_PRIVATE: only this app may read the files.
 */
object DataStores {
    // the context keeps one SharedPreferences a name
    fun getDataStore(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
