// Views of layout fin_applet_activity_applet_notice_manage, in place of the Gradle-only
// kotlinx.android.synthetic plugin.
package kotlinx.android.synthetic.main.fin_applet_activity_applet_notice_manage

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * Each getter runs findViewById on every read and caches nothing, so keep the result when reading
 * it often; the !! throws NullPointerException when the id is not in the activity's current
 * content view.
 */
internal val Activity.root: LinearLayout get() = findViewById<LinearLayout>(R.id.root)!!
internal val Activity.navigationBar: NavigationBar get() = findViewById<NavigationBar>(R.id.navigationBar)!!
internal val Activity.tvHint: TextView get() = findViewById<TextView>(R.id.tvHint)!!
internal val Activity.rv: RecyclerView get() = findViewById<RecyclerView>(R.id.rv)!!
