// Stands in for androidx.recyclerview.widget.GridLayoutManager: RecyclerView lays the items out in rows of spanCount equal cells.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }
}
