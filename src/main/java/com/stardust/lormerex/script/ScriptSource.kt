/*
 * Declares an open script source identified only by its name.
 */
package com.stardust.lormerex.script

open class ScriptSource(val name: String)
