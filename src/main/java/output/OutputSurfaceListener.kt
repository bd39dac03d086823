package output

import app.compat.OutputEvent
import function.ResultConsumer
import processor.DefaultProcessor
import processor.ProcessorOutput

/** Told when [output] is to be closed: the processor stops drawing to its surface. */
class OutputSurfaceListener(
    val kind: Int,
    val processor: DefaultProcessor,
    val output: ProcessorOutput,
) : ResultConsumer<OutputEvent> {
    override fun accept(value: OutputEvent) {
        processor.outputSurfaces.remove(output)?.let { processor.renderer.outputSurfaces.remove(it) }
    }
}
