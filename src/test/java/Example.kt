import com.stardust.lormerex.execution.ExecutionConfig
import com.stardust.lormerex.execution.ScriptExecutionTask
import com.stardust.lormerex.script.ScriptSource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scripting.ScriptEngineService

// The start: plays the V8 host's part (runs a script and binds its global), then uses the global as a script would.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The engine's loop starts inside execute.
        val engine = ScriptEngineService.instance.execute(ScriptExecutionTask(ScriptSource("main.js"), ExecutionConfig())).engine
        // Binds the global's objects to this engine's runtime, as the V8 binding would.
        val objects = engine.global.BuiltInObjects(engine.runtime)
        println("version: " + objects.version())
        println("running engines: " + objects.engineService.getRunningEngines().map { it.source.name })
        // commit writes synchronously, and the same name gives the same store, so the next read
        // sees the value.
        objects.datastoreManager.createDatastore("settings", null).store.edit().putString("greeting", "hello").commit()
        println("settings.greeting: " + objects.datastoreManager.createDatastore("settings", null).store.getString("greeting", null))
        // false lets each loop finish its queued work before it quits.
        objects.engineService.stopAll(false)
    }
}
