/*
 * Test helpers for the engine service. runScript executes a main.js task with the given release
 * flag and returns its engine. builtIns binds the global's objects to that engine's runtime.
 * stopAndAwait stops engines through the first engine's service and waits up to 5 seconds for the
 * set to empty. startedServices drains the service starts Robolectric recorded.
 */
package scripting

import com.stardust.lormerex.engine.ScriptEngine
import com.stardust.lormerex.execution.ExecutionConfig
import com.stardust.lormerex.execution.ScriptExecutionTask
import com.stardust.lormerex.script.ScriptSource
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// runs a script as the host does and binds its global's objects as the V8 binding does
fun runScript(release: Boolean = false): ScriptEngine<*> = ScriptEngineService.instance
    .execute(ScriptExecutionTask(ScriptSource("main.js"), ExecutionConfig().apply { this.release = release }))
    .engine

fun ScriptEngine<*>.builtIns() = global.BuiltInObjects(runtime)

fun stopAndAwait(force: Boolean) {
    val engines = ScriptEngineService.instance.engineManager.engines
    // With no engine running nothing is stopped, and the wait ends at once.
    engines.firstOrNull()?.builtIns()?.engineService?.stopAll(force)
    val deadline = System.currentTimeMillis() + 5000
    while (engines.isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    assertEquals(0, engines.size)
}

/**
 * Each call consumes the recorded intents, so a later call sees only starts made since.
 */
fun startedServices() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
    .map { it.component!!.className }.toList()
