/*
 * Draws a page editor into a same-layer widget surface and passes touches on that surface to the
 * editor. The editor draws through a callback into whatever valid surface is held, and subclasses
 * only choose which editor to create from the data param.
 */
package com.syvonix.lib.applet.page.components.input.embed

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.embedded.EmbeddedWidgetClient
import com.syvonix.lib.applet.input.editor.EmbeddedEditText
import com.syvonix.lib.applet.pageview.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

/**
 * Renders a page's editor (from the "data" param) into the widget surface and passes touches on
 * it to the editor.
 */
internal abstract class EditorEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : EmbeddedWidgetClient(pageCore, params, widget) {

    private val editText: EmbeddedEditText? by lazy {
        createEditText(params["data"])?.apply {
            setCallback(object : EmbeddedEditText.EditorCallback {
                override fun onResult(draw: (Canvas?) -> Unit) {
                    drawFrame(draw)
                }
            })
        }
    }

    private var surface: Surface? = null

    abstract fun createEditText(data: String?): EmbeddedEditText?

    init {
        // Reading the lazy property on the UI thread creates the editor there and hooks up its
        // draw callback.
        pageCore.activity.runOnUiThread { editText }
    }

    private fun drawFrame(draw: (Canvas?) -> Unit) {
        // Without a valid surface the frame is dropped; the editor is invalidated again once a
        // surface arrives.
        val surface = surface?.takeIf { it.isValid } ?: return
        val canvas = surface.lockCanvas(null)
        // Clears the previous frame to transparent so the editor's draw starts from an empty
        // surface.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        draw(canvas)
        surface.unlockCanvasAndPost(canvas)
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        this.surface = surface
        pageCore.activity.runOnUiThread { editText?.invalidate() }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        // Cleared so that drawFrame stops locking a destroyed surface.
        this.surface = null
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val e = event ?: return false
        // Touches return false while no editor exists.
        return editText?.handleEmbeddedTouch(e) ?: false
    }
}

/** The same-layer client of an x-input. */
internal class InputEmbeddedClient(pageCore: PageCore, params: Map<String, String>, widget: IEmbeddedWidget) :
    EditorEmbeddedClient(pageCore, params, widget) {
    override fun createEditText(data: String?) = pageCore.textEditorManager.getOrCreateInput(data)
}
