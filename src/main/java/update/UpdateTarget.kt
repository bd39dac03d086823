package update

import androidx.camera.core.impl.W_2

/** An image reader whose updates a listener is told of. */
interface UpdateTarget : W_2
