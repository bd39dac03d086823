package com.syvonix.lib.applet.externallib.wheel.adapter

/**
 * Gives the text a wheel shows for each of its items.
 */
abstract class WheelAdapter<T> {
    abstract fun getItemText(item: T): Any?
}
