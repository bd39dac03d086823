package scanner

import channel.EventSinkImpl

/** Holds the sink the scanner's barcode events go to while someone listens. */
class BarcodeStreamHandler {
    var eventSink: EventSinkImpl? = null
}
