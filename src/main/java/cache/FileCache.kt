package cache

import androidx.recyclerview.widget.c_2
import com.bumptech.glide.load.Key
import java.io.File

/** A disk cache: the file kept for a key, and a note when a key's entry is recycled. */
interface FileCache {
    fun getFile(key: Key?): File?

    fun onRecycled(key: Key?, holder: c_2?)
}
