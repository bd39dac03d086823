/*
 * Supplies the editor of an embedded textarea: the base editor client does the embedding, and only
 * the edit text comes from the page's text editor manager.
 */
package com.syvonix.lib.applet.page.components.input.embed

import com.syvonix.lib.applet.pageview.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

/** The same-layer client of an x-textarea. */
internal class TextareaEmbeddedClient(pageCore: PageCore, params: Map<String, String>, widget: IEmbeddedWidget) :
    EditorEmbeddedClient(pageCore, params, widget) {
    override fun createEditText(data: String?) = pageCore.textEditorManager.getOrCreateTextArea(data)
}
