package channel

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.JSONMethodCodec

/** A stream of events sent on the channel [name] through [messenger], encoded with [codec]. */
class StreamChannel(val messenger: BinaryMessenger, val name: String, val codec: JSONMethodCodec = JSONMethodCodec.INSTANCE)
