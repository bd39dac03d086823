package com.syvonix.lib.applet.main.state

/** A state of the applet's launch or run. */
interface PageStatus {
    val name: String

    /** Names states by their class, e.g. "ServiceLoadState". */
    object SurfaceMap {
        fun nameFor(state: PageStatus): String = state.javaClass.simpleName
    }

    companion object {
        val surfaceMap = SurfaceMap
    }
}
