/*
 * Wraps the platform's android.webkit JsResult and JsPromptResult in this package's own JsResult
 * and JsPromptResult types, forwarding every cancel or confirm call, including any prompt text,
 * straight to the wrapped platform object.
 */
package com.syvonix.lib.applet.webview

internal fun android.webkit.JsResult.toJsResult(): JsResult =
    object : JsResult {
        override fun cancel() {
            this@toJsResult.cancel()
        }

        override fun confirm() {
            this@toJsResult.confirm()
        }

    }

internal fun android.webkit.JsPromptResult.toJsPromptResult(): JsPromptResult =
    object : JsPromptResult {
        override fun confirm(result: String?) {
            this@toJsPromptResult.confirm(result)
        }

        override fun cancel() {
            this@toJsPromptResult.cancel()
        }

        override fun confirm() {
            this@toJsPromptResult.confirm()
        }

    }
