package app.callback

import androidx.camera.core.impl.W_2

/** An image reader of a surface whose frames a listener is told of. */
interface SurfaceCallback : W_2
