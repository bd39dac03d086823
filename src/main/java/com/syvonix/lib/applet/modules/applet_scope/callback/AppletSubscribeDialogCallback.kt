package com.syvonix.lib.applet.modules.applet_scope.callback

import com.syvonix.lib.applet.rest.model.TemplateInfo

/** The subscription dialog closed with each template's authorization result set. */
interface AppletSubscribeDialogCallback {
    fun onComplete(finalAuthTemplateList: List<TemplateInfo>)
}
