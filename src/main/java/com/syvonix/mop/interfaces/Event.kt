package com.syvonix.mop.interfaces

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** One plugin API call: its name, params and the callback that answers it. */
class Event(val name: String, val params: JSONObject, val callback: ICallback?)
