// Stands in for the qiyukf SDK's com.qiyukf.unicorn.widget.flowlayout.TagFlowLayout (not served): a flow layout of tags.
package com.qiyukf.unicorn.widget.flowlayout;

import android.view.View;

public class TagFlowLayout extends FlowLayout {
    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }
}
