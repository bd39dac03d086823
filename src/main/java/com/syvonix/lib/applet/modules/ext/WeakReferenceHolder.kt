package com.syvonix.lib.applet.modules.ext

import java.lang.ref.WeakReference

/**
 * weakRef is a plain constructor parameter, not a property, so the holder keeps nothing readable.
 */
class WeakReferenceHolder<out T>(weakRef: WeakReference<out T>)
