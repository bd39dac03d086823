package lifecycle

/** Told when its owner starts and stops. */
interface StartCallback {
    fun onStart()

    fun onStop()
}
