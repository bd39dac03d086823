// Views of layout fin_applet_text_area_confirm_bar, found under a View, in place of the
// Gradle-only kotlinx.android.synthetic plugin.
package kotlinx.android.synthetic.main.fin_applet_text_area_confirm_bar.view

import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.R

internal val View.flRoot: FrameLayout get() = findViewById<FrameLayout>(R.id.flRoot)!!
