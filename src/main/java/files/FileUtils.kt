package files

import java.io.File

object FileUtils {
    /** Writes [text] to [file] as UTF-8, replacing what was there. */
    @JvmStatic
    fun writeText(file: File, text: String) {
        file.writeText(text)
    }
}
