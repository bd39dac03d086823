package camera

import androidx.camera.core.impl.L_2
import androidx.camera.core.impl.W_2

/** A surface a capture session uses; a releases it. */
interface CameraSurface : L_2

/** An image reader whose frames a listener is told of. */
interface FrameTarget : W_2

/** The input a GL renderer is set up for. */
interface SessionHolder

/** Whether the camera's frames can be read as YUV. */
class FrameOptions(val supportsYuv: Boolean)
