package eventloop

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.Executor

/** A script's event loop: runs the work posted to it on its own thread until it is quit. */
class EventLoop(private val onEnd: () -> Unit) : HandlerThread("EventLoop") {
    class LoopHandler(looper: Looper) : Handler(looper)

    /**
     * lazy, because looper exists only after start(); the handler is built on first use.
     */
    val handler by lazy { LoopHandler(looper) }
    val executor = Executor { handler.post(it) }

    override fun run() {
        // super.run() returns once the looper quits; onEnd then runs on this thread.
        super.run()
        onEnd()
    }
}
