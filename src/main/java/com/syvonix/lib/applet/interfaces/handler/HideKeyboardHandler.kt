package com.syvonix.lib.applet.interfaces.handler

import com.syvonix.lib.applet.interfaces.api.ApiEntry

/** An entry taking the params as the JSON text: ApiEntry itself. */
typealias HideKeyboardHandler = ApiEntry
