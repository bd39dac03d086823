package processor

import android.view.Surface
import output.OutputSurfaceListener
import java.util.concurrent.Executor

/** A surface a processor draws to; [listener] is told on [executor] when it is to be closed. */
interface ProcessorOutput {
    fun getSurface(executor: Executor, listener: OutputSurfaceListener): Surface
}
