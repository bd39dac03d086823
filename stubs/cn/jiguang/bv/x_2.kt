// Stand-in for jiguang's obfuscated cn.jiguang.bv.x_2 (not served), written from its callers.
package cn.jiguang.bv

import java.io.File

object x_2 {
    /** The store answer is usable: the HTTP exchange succeeded. */
    fun v(call: retrofit2.Call<*>, callName: String, response: retrofit2.Response<*>, responseName: String): Boolean =
        response.isSuccessful

    /** The file at path is there. */
    fun w(path: String): Boolean = File(path).exists()
}
