package opengl

/** The format a GL renderer reads its input texture in. */
enum class FrameMode { DEFAULT, YUV }
