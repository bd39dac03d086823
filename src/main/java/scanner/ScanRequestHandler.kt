package scanner

import plugin.PluginResult

/** Holds the reply to an image analysis request until it is answered. */
class ScanRequestHandler {
    var pendingResult: PluginResult? = null
}
