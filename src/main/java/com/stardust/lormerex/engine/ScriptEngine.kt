/*
 * Builds one script's runtime: an EventLoop thread, a PlutoJS runtime bound to it, and a global
 * pointing back to this engine. When the loop's run ends, the global is closed and onStopped
 * receives this engine.
 */
package com.stardust.lormerex.engine

import com.stardust.lormerex.script.ScriptSource
import eventloop.EventLoop
import java.util.concurrent.ConcurrentHashMap
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.api.global.V8LormeRexGlobal

/** A running script: its own event loop, V8 runtime and global, until its loop ends. */
class ScriptEngine<S : ScriptSource>(val source: S, onStopped: (ScriptEngine<S>) -> Unit) {
    /**
     * A concurrent map, so tags can be read and set from any thread.
     */
    private val tags = ConcurrentHashMap<String, Any>()
    val eventLoop = EventLoop {
        global.close()
        onStopped(this)
    }
    val runtime = PlutoJS(eventLoop)
    val global: V8LormeRexGlobal = V8LormeRexGlobal(runtime).also { it.scriptEngine = this }

    /**
     * The loop starts only after global is assigned, so the end callback that closes global never
     * finds it unset.
     */
    init {
        eventLoop.start()
    }

    fun getTag(key: String): Any? = tags[key]

    fun setTag(key: String, value: Any) {
        tags[key] = value
    }
}
