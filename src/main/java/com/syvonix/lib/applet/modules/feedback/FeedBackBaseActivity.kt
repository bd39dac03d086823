/*
 * Keeps every live instance of its subclasses in one shared list; each joins after onCreate and
 * leaves in onDestroy, so finishAll can close them all at once.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import com.syvonix.lib.applet.modules.base.AppBaseActivity

open class FeedBackBaseActivity : AppBaseActivity() {

    companion object {
        private val activities = mutableListOf<FeedBackBaseActivity>()

        fun getActivities() = activities

        fun finishAll() {
            getActivities().forEach {
                // Skips activities already finishing, so none is finished twice.
                if (!it.isFinishing) {
                    it.finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activities.add(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        activities.remove(this)
    }

}
