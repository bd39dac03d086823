/*
 * Gives game API modules a GameManager, obtained lazily for their activity, and a check of whether
 * the running app is flagged as a game.
 */
package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.interfaces.api.ApiModule
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameManager

internal abstract class BaseGameModule(val activity: FinAppHomeActivity) : ApiModule {
    val gameManager by lazy { GameManager.obtain(activity) }

    fun isGameApp(): Boolean {
        return activity.getAppContext().getFinAppInfo().isGame
    }
}
