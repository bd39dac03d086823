// OkHttp's Request (com.squareup.okhttp3:okhttp) under the name its callers use.
package com.syvonix.lib.applet.external.http

typealias HttpRequest = okhttp3.Request
