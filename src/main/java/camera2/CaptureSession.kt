package camera2

import listenable.ListenableResult
import java.util.concurrent.Executor

/** An open capture session. */
interface CaptureSession {
    fun stop()

    fun release(): ListenableResult
}

/** A capture session being opened. */
interface SessionBaseHolder

/** A camera control whose work runs on [executor]. */
interface ExecutorTarget {
    val executor: Executor
}
