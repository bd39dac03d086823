package com.syvonix.lib.applet.graphics.canvas.path

import com.syvonix.lib.applet.canvas.path.ArcPath

/**
 * The path that canvas path commands build up: ArcPath, which also keeps the pen position for
 * arcTo corners.
 */
internal typealias CanvasPath = ArcPath
