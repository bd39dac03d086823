package processing

/** The processor that owns a GL renderer. */
typealias GlRendererHolder = processor.DefaultProcessor
