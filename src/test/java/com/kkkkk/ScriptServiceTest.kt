/*
 * Checks under Robolectric that running a script starts the foreground service, and that the
 * script's scriptService switches that service's foreground state. It also checks that datastores
 * of one name share a SharedPreferences object. Each test starts its own engine, and the @After
 * step destroys the service controller, then force-stops all engines and waits until none remain.
 */
package com.kkkkk

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scripting.builtIns
import scripting.runScript
import scripting.startedServices
import scripting.stopAndAwait

@RunWith(RobolectricTestRunner::class)
class ScriptServiceTest {
    /**
     * Built but not created: the service exists only once a test calls controller.create().
     */
    private val controller = Robolectric.buildService(ScriptForegroundService::class.java)

    @After
    fun stop() {
        controller.destroy()
        stopAndAwait(true)
    }

    @Test
    fun setForegroundSwitchesTheRunningService() {
        val objects = runScript().builtIns()
        assertTrue(ScriptForegroundService::class.java.name in startedServices())
        // This call comes before the service is created, so no instance exists yet; the asserts
        // cover only calls made after create.
        objects.scriptService.setForeground(true)
        val service = shadowOf(controller.create().get())
        objects.scriptService.setForeground(true)
        assertNotNull(service.lastForegroundNotification)
        objects.scriptService.setForeground(false)
        assertTrue(service.isForegroundStopped)
    }

    @Test
    fun datastoresOfOneNameShareTheirStore() {
        val manager = runScript().builtIns().datastoreManager
        // The same name must yield the very same SharedPreferences object, and a different name
        // another one.
        assertSame(manager.createDatastore("a", null).store, manager.createDatastore("a", null).store)
        assertNotSame(manager.createDatastore("a", null).store, manager.createDatastore("b", null).store)
    }
}
