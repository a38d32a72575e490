// Stand-in for J2V8's handles to V8 objects and functions: V8 is not rebuilt here.
package org.lormerex.autojspro.v8.j2v8

open class V8Object {
    var isReleased = false
        private set

    fun close() {
        isReleased = true
    }
}

class V8Function : V8Object() {
    // a second handle to the same function, released on its own
    fun twin() = V8Function()
}
