package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * Orders applets by last use, the most recent first.
 */
class FinAppletComparator : Comparator<FinApplet> {
    override fun compare(o1: FinApplet, o2: FinApplet): Int {
        return o2.timeLastUsed.compareTo(o1.timeLastUsed)
    }
}
