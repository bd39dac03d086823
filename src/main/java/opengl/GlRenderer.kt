// Stand-in for CameraX's OpenGL renderer (library internals that are not served): it keeps its
// state and output surfaces and draws nothing.
package opengl

import android.view.Surface

/**
 * The renderer of a surface processor, used only on its GL thread. A plain stand-in for the GL
 * pipeline: it keeps its state and the output surfaces, and draws nothing.
 */
class GlRenderer {
    var initialized = false
    lateinit var glThread: Thread
    var inputFormat = FrameMode.DEFAULT
    var textureId = 0
    var primaryTextureId = 0
    var secondaryTextureId = 0
    val outputSurfaces = HashSet<Surface>()

    fun init() {
        glThread = Thread.currentThread()
        initialized = true
    }

    fun applyInputFormat(textureId: Int) {
        this.textureId = textureId
    }

    fun registerOutputSurface(surface: Surface) {
        outputSurfaces.add(surface)
    }
}
