package com.syvonix.lib.applet.graphics.common

/**
 * The attributes a canvas context reports from getContextAttributes; the 2D context has none.
 */
class WeakReferenceHolder
