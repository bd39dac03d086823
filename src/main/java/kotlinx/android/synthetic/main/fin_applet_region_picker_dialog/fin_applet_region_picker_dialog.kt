// Views of layout fin_applet_region_picker_dialog, in place of the Gradle-only
// kotlinx.android.synthetic plugin.
package kotlinx.android.synthetic.main.fin_applet_region_picker_dialog

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView

/**
 * The datetime picker layout's package declares these same five Dialog extensions, so a file
 * should import only one set or the names clash; each read runs findViewById and throws
 * NullPointerException on a missing id.
 */
internal val Dialog.llTitle: LinearLayout get() = findViewById<LinearLayout>(R.id.llTitle)!!
internal val Dialog.tvTitle: TextView get() = findViewById<TextView>(R.id.tvTitle)!!
internal val Dialog.btnCancel: TextView get() = findViewById<TextView>(R.id.btnCancel)!!
internal val Dialog.btnConfirm: TextView get() = findViewById<TextView>(R.id.btnConfirm)!!
internal val Dialog.lpv: LinkagePickerView get() = findViewById<LinkagePickerView>(R.id.lpv)!!
