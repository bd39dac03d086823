package channel

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** The sink of one listener to a [StreamChannel]; it sends only while it is the active sink and not ended. */
class EventSinkImpl(val requestHandler: RequestHandler) {
    val hasEnded = AtomicBoolean(false)

    fun success(event: Any?) {
        if (hasEnded.get() || requestHandler.activeSink.get() !== this) return
        val channel = requestHandler.channel
        channel.messenger.send(channel.name, channel.codec.encodeSuccessEnvelope(event))
    }

    /** The stream's side of its channel: which sink is active. */
    class RequestHandler(val channel: StreamChannel) {
        val activeSink = AtomicReference<EventSinkImpl?>()
    }
}
