/*
 * Finds the stored certificate entry whose domain pattern matches a URL and decodes an entry's
 * Base64 certificate text into an in-memory stream; findDomainCrt returns null until domainCrts is
 * set.
 */
package com.syvonix.lib.applet.domain

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.encoding.Base64Utils
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.regex.Pattern

class DomainCertificates {

    var domainCrts: List<DomainCrt>? = null

    /**
     * The scheme, path and port are stripped from each stored domain, with the port cut at either
     * an ASCII or a full-width colon. Then '.' is escaped and '*' becomes '.*', and the whole url
     * must match: *.a.com fits img.a.com but not img.a.com/x.
     */
    fun findDomainCrt(url: String?): DomainCrt? {
        if (url.isNullOrBlank()) return null

        return domainCrts?.find { domainCrt ->
            var domain = domainCrt.domain
            // 先去掉前面的协议 http:// 和 https://
            domain = domain.removePrefix("http://")
                    .removePrefix("https://")
            // 如果后面有 path ，则去掉 path
            domain = domain.substringBefore("/", domain)
            // 如果后面有 port ，则去掉 port
            domain = domain.substringBefore(":", domain)
            // 全角冒号后的 port 也去掉
            domain = domain.substringBefore("：", domain)

            // 泛域名支持
            Pattern.compile(domain.replace(".", "\\.").replace("*", ".*")).matcher(url).matches()
        }
    }

    /**
     * Returns null when the certificate is blank after stripping, or when decoding throws.
     */
    fun openCrtStream(domainCrt: DomainCrt): InputStream? {
        // 去掉空格与换行
        val crt = domainCrt.crt.replace(Pattern.compile(" ").toRegex(), "")
                .replace(Pattern.compile("\n").toRegex(), "")

        if (crt.isBlank()) {
            return null
        }
        return try {
            val input = Base64Utils.decode(crt)
            ByteArrayInputStream(input)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
