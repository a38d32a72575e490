/*
 * Holds a task's source and release flag, and wraps the engine an execution produced.
 */
package com.stardust.lormerex.execution

import com.stardust.lormerex.engine.ScriptEngine
import com.stardust.lormerex.script.ScriptSource

class ExecutionConfig {
    var release = false
}

fun isRelease(config: ExecutionConfig) = config.release

class ScriptExecutionTask(val source: ScriptSource, val config: ExecutionConfig)

class ScriptExecution(val engine: ScriptEngine<*>)
