package tuple

/** A key and its value. */
typealias Pair2 = Pair<String, Any?>
