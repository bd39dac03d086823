package com.syvonix.lib.applet.modules.applet_scope.callback

import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo

/** A channel switch of a subscription template was toggled. */
interface AppletNoticeAuthTypeCheckCallback {
    fun onCheckChanged(bean: TemplateChannelAuthInfo)
}
