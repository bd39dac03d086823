package plugin

import io.flutter.plugin.common.MethodChannel

/** The reply to a plug-in's method call. */
typealias PluginResult = MethodChannel.Result

typealias ErrorCallback = (String) -> Unit
typealias SuccessHandler = (Any?) -> Unit
typealias ResultHandler = (Any?) -> Unit

/** One event of the scanner: its name and data. */
class EventPayload(val name: String, val data: Any?)

/** Options of the preview surface. */
class SurfaceOptions
