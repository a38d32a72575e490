/*
 * Bundles SharedPreferences with a name and optional bytes, plus an operation record.
 */
package org.lormerex.autojspro.v8.api.datastore

import android.content.SharedPreferences

class Datastore(val store: SharedPreferences, val name: String, val fs: ByteArray?) {
    class Operation(val op: Int, val id: String?, val value: String?)
}
