/*
 * Turns an NFC tag that carries a router link into in-app navigation. Both onCreate and
 * onNewIntent pass the intent to handleNfcIntent. It reads the tag's NDEF message and hands the
 * first record whose URI starts with the configured router scheme to UrlRouter. The activity
 * finishes on every path, so it never stays on screen.
 */
package com.syvonix.lib.applet.api.nfc

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.urlrouter.UrlRouter

class NfcDispatchActivity : BaseActivity() {

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        handleNfcIntent(intent)
    }

    override fun initStatusBarStyle(): StatusBarStyle {
        return StatusBarStyle.DEFAULT
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleNfcIntent(intent)
    }

    private fun handleNfcIntent(intent: Intent?) {
        if (intent == null) {
            finish()
            return
        }

        try {
            val action = intent.action
            // 只处理NDEF消息
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                // A missing tag, or a tag without NDEF support where Ndef.get returns null, falls
                // through to finish without routing.
                val tag = intent.getParcelableExtra<Tag?>(NfcAdapter.EXTRA_TAG)
                if (tag != null) {
                    val ndef = Ndef.get(tag)
                    if (ndef != null) {
                        try {
                            ndef.connect()
                            val ndefMessage = ndef.ndefMessage

                            val urlScheme = getString(R.string.fin_applet_router_url_scheme)
                            for (record in ndefMessage.records) {
                                val content = record.toUri().toString()
                                // The match ignores case; only the first matching record is routed
                                // and later records are ignored.
                                if (content.startsWith(urlScheme, true)) {
                                    UrlRouter(this, urlScheme).route(content)
                                    finish()
                                    return
                                }
                            }

                            finish()
                            return
                        } finally {
                            // Closing runs after both the routed and the no-match return, and
                            // runCatching keeps a close failure from reaching the outer catch.
                            runCatching { ndef.close() }
                        }
                    }
                }

                finish()
                return
            }

            finish()
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }
}
