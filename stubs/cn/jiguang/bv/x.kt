// Stand-in for jiguang's obfuscated cn.jiguang.bv.x (not served), written from its callers.
package cn.jiguang.bv

import java.io.File

object x {
    /** A downloaded archive is usable: a non-empty file at path. */
    fun w(path: String): Boolean = File(path).let { it.isFile && it.length() > 0 }
}
