// Views of layout fin_applet_activity_feedback_type_list, in place of the Gradle-only
// kotlinx.android.synthetic plugin.
package kotlinx.android.synthetic.main.fin_applet_activity_feedback_type_list

import android.app.Activity
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * Every read looks the view up again through findViewById; when the activity's content has no view
 * with that id, the !! throws NullPointerException instead of returning null.
 */
internal val Activity.root: LinearLayout get() = findViewById<LinearLayout>(R.id.root)!!
internal val Activity.navigationBar: NavigationBar get() = findViewById<NavigationBar>(R.id.navigationBar)!!
internal val Activity.rv_question_types: RecyclerView get() = findViewById<RecyclerView>(R.id.rv_question_types)!!
