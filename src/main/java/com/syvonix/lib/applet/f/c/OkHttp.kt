// OkHttp (com.squareup.okhttp3:okhttp) types under the obfuscated names their callers use.
package com.syvonix.lib.applet.f.c

typealias a0_2 = okhttp3.Request
typealias c0_2 = okhttp3.Response
typealias e_2 = okhttp3.Call
typealias p_2 = okhttp3.EventListener
typealias r_2 = okhttp3.Handshake
typealias y_2 = okhttp3.Protocol
