package gl

/** The GL state checks, under the name the processors use. */
typealias GlChecks = opengl.FrameHelper
