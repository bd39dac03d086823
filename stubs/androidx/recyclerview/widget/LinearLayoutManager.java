// Stands in for androidx.recyclerview.widget.LinearLayoutManager: RecyclerView lays the items out in one vertical or horizontal line.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
        this(context, RecyclerView.VERTICAL, false);
    }

    /** Items run along orientation; reverseLayout is taken as false, the only value callers pass. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }
}
