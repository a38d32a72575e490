/*
 * Starts each script task on a fresh engine, tracks running engines in a concurrent set and stops
 * them through their event loops. execute tags the engine with its config under execution.config,
 * adds it to the set and starts the foreground service. The engine's stop callback removes it from
 * the set. The single instance is created lazily on first use.
 */
package scripting

import appcontext.AppContextProvider
import com.kkkkk.ScriptForegroundService
import com.stardust.lormerex.engine.ScriptEngine
import com.stardust.lormerex.execution.ScriptExecution
import com.stardust.lormerex.execution.ScriptExecutionTask
import java.util.concurrent.ConcurrentHashMap

/** Runs script tasks, one engine each, and keeps the engines that are running. */
class ScriptEngineService private constructor() {
    class EngineManager {
        val engines: MutableSet<ScriptEngine<*>> = ConcurrentHashMap.newKeySet()
    }

    val engineManager = EngineManager()

    fun execute(task: ScriptExecutionTask): ScriptExecution {
        val engine = ScriptEngine(task.source) { engineManager.engines.remove(it) }
        engine.setTag("execution.config", task.config)
        engineManager.engines.add(engine)
        ScriptForegroundService.start(AppContextProvider.getApplication())
        return ScriptExecution(engine)
    }

    // the loops end after the work already queued
    fun stopAll() = engineManager.engines.forEach { it.eventLoop.quitSafely() }

    /**
     * Ends each loop at once, dropping work still queued on it.
     */
    fun forceStopAll() = engineManager.engines.forEach { it.eventLoop.quit() }

    companion object {
        val instance by lazy { ScriptEngineService() }
    }
}
