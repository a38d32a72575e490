/*
 * Returns the current process's Application through ActivityThread, needing no Context.
 */
package appcontext

import android.app.ActivityThread
import android.app.Application

object AppContextProvider {
    fun getApplication(): Application = ActivityThread.currentApplication()
}
