package dualprocessing

/** The two-input processor that owns a GL renderer. */
typealias DualGlRendererHolder = dual.DualProcessor
