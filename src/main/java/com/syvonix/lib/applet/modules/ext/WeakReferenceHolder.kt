package com.syvonix.lib.applet.modules.ext

import java.lang.ref.WeakReference

/**
 * weakRef is stored as a property, so the holder exposes the reference to its readers.
 */
class WeakReferenceHolder<out T>(val weakRef: WeakReference<out T>)
