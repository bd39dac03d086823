/*
 * Pairs a picked file with isOver, which is set when the file exceeds 10 MiB.
 */
package com.syvonix.lib.applet.modules.feedback.imagechoose

import java.io.File

data class ImageChooseFile(val file: File, val isOver: Boolean)
