/*
 * Checks the engine service as a script sees it through its built-in objects: which engines are
 * running, and the release flag taken from the execution config. It also checks that executor and
 * handler work runs on the engine's loop thread, how stopAll treats queued work, and how activity
 * callbacks receive and release V8 functions. The @After step force-stops all engines and waits
 * until the set is empty.
 */
package scripting

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineServiceTest {
    @After
    fun stop() = stopAndAwait(true)

    @Test
    fun executedScriptRunsTaggedWithItsConfig() {
        val engine = runScript(release = true)
        val objects = engine.builtIns()
        assertTrue(engine in objects.engineService.getRunningEngines())
        assertSame(engine, objects.engineService.myEngine())
        assertTrue(objects.isReleaseMode())
        // A second script run with the default config must report that it is not in release mode.
        assertFalse(runScript().builtIns().isReleaseMode())
    }

    @Test
    fun executorAndHandlerRunOnTheLoopThread() {
        val engine = runScript()
        val threads = List(2) { CompletableFuture<Thread>() }
        engine.builtIns().engineService.executor().execute { threads[0].complete(Thread.currentThread()) }
        engine.builtIns().engineService.handler().post { threads[1].complete(Thread.currentThread()) }
        // The EventLoop is itself the HandlerThread, so the thread that ran each task must be that
        // same object.
        threads.forEach { assertSame(engine.eventLoop, it.get(5, TimeUnit.SECONDS)) }
    }

    // stopAll(false) lets the queued work run first; stopAll(true) drops it
    private fun queuedWorkRunsWhenStopped(force: Boolean): Boolean {
        val engineService = runScript().builtIns().engineService
        val gate = CountDownLatch(1)
        var ran = false
        // This task blocks the loop until the gate opens, so the next one is still queued when
        // stopAll is called.
        engineService.executor().execute { gate.await() }
        engineService.executor().execute { ran = true }
        engineService.stopAll(force)
        gate.countDown()
        // Returns only once the engine has left the set, which happens after its loop thread's run
        // has ended.
        stopAndAwait(force)
        return ran
    }

    @Test
    fun stopAllEndsEveryEngine() {
        assertTrue(queuedWorkRunsWhenStopped(false))
        assertFalse(queuedWorkRunsWhenStopped(true))
    }

    @Test
    fun activityCallbacksGetTheLoadedFunctionAndCloseReleasesIt() {
        val engine = runScript()
        val global = engine.global
        global.host = V8Object()
        global.emit = V8Function()
        val received = ArrayList<V8Function>()
        // Registered before onLoaded, this callback still has to receive the function, as the
        // final count of 2 shows.
        global.addActivityCallback("main") { received += it }
        val creator = V8Function()
        engine.builtIns().ui.onLoaded("main", creator)
        global.addActivityCallback("main") { received += it }
        assertEquals(2, received.size)
        assertSame(received[0], received[1])
        // Callbacks get a separate handle rather than creator, and closing the global releases
        // that handle but leaves creator untouched.
        assertNotSame(creator, received[0])
        stopAndAwait(false)
        assertTrue(received[0].isReleased && global.host.isReleased && global.emit.isReleased)
        assertFalse(creator.isReleased)
    }
}
