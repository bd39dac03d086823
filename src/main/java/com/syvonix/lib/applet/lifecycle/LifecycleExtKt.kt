/*
 * Gives each FragmentActivity a LifecycleRegistry by looking up a tagged LifecycleFragment. If
 * none is found, it adds a new fragment under that tag and returns that fragment's registry.
 */
package com.syvonix.lib.applet.lifecycle

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

private const val LIFECYCLE_FRAGMENT_TAG = "fin.lifecycle_fragment_tag"

val FragmentActivity.lifecycleRegistry: LifecycleRegistry
    get() {
        val fragmentManager: FragmentManager = this.supportFragmentManager
        val fragment = fragmentManager.findFragmentByTag(LIFECYCLE_FRAGMENT_TAG) as? LifecycleFragment

        return fragment?.lifecycleRegistry ?: LifecycleFragment().apply {
            fragmentManager.beginTransaction().run {
                add(this@apply, LIFECYCLE_FRAGMENT_TAG)
                commit()
            }
        }.lifecycleRegistry
    }
