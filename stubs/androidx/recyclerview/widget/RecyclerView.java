// Stands in for androidx.recyclerview.widget.RecyclerView: one ViewHolder per adapter item, laid out in a line or grid by its layout manager, scrolled by dragging.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates and binds a holder for every adapter item at once and keeps all of them as children.
 * AndroidX binds only the items in view and recycles the rest. Here the layout manager only
 * supplies an orientation and span count, and measuring, layout and drag scrolling all happen in
 * this class.
 */
public class RecyclerView extends ViewGroup {
    public static final int VERTICAL = 1;

    private final List<ViewHolder> holders = new ArrayList<>();
    private final int touchSlop;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    /** Length of the content along the scrolling axis, padding included. */
    private int extent;
    private float lastTouch;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) this.adapter.recyclerView = null;
        holders.clear();
        removeAllViews();
        this.adapter = adapter;
        if (adapter != null) adapter.recyclerView = this;
        rebuild();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        requestLayout();
    }

    /** Binds every item again, keeping the holder at a position while its view type stays the same. */
    @SuppressWarnings("unchecked")
    void rebuild() {
        // notifyDataSetChanged calls this directly, so holders are created and bound before it
        // returns, whereas AndroidX only marks the data as changed and binds on the next layout
        // pass.
        Adapter<ViewHolder> a = (Adapter<ViewHolder>) adapter;
        int count = a == null ? 0 : a.getItemCount();
        for (int i = 0; i < count; i++) {
            int type = a.getItemViewType(i);
            ViewHolder holder = i < holders.size() ? holders.get(i) : null;
            if (holder == null || holder.viewType != type) {
                holder = a.onCreateViewHolder(this, type);
                holder.viewType = type;
                if (i < holders.size()) {
                    removeViewAt(i);
                    holders.set(i, holder);
                } else {
                    holders.add(holder);
                }
                addView(holder.itemView, i);
            }
            a.onBindViewHolder(holder, i);
        }
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            removeViewAt(holders.size());
        }
        requestLayout();
    }

    // Without a layout manager the items stand in one vertical line.
    private boolean vertical() {
        // AndroidX skips layout entirely when no layout manager is set.
        return layoutManager == null || layoutManager.orientation == VERTICAL;
    }

    private int spans() {
        return layoutManager == null ? 1 : Math.max(1, layoutManager.spanCount);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean v = vertical();
        int spans = spans();
        int crossSpec = v ? widthSpec : heightSpec;
        int crossPad = v ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int cellSpec = MeasureSpec.getMode(crossSpec) == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(crossSpec) - crossPad) / spans, MeasureSpec.EXACTLY);
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int main = v ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int line = 0;
        int widest = 0;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int hMargins = lp.leftMargin + lp.rightMargin;
            int vMargins = lp.topMargin + lp.bottomMargin;
            if (v) {
                child.measure(getChildMeasureSpec(cellSpec, hMargins, lp.width), getChildMeasureSpec(free, vMargins, lp.height));
                line = Math.max(line, child.getMeasuredHeight() + vMargins);
                widest = Math.max(widest, child.getMeasuredWidth() + hMargins);
            } else {
                child.measure(getChildMeasureSpec(free, hMargins, lp.width), getChildMeasureSpec(cellSpec, vMargins, lp.height));
                line = Math.max(line, child.getMeasuredWidth() + hMargins);
                widest = Math.max(widest, child.getMeasuredHeight() + vMargins);
            }
            if (i % spans == spans - 1 || i == n - 1) {
                main += line;
                line = 0;
            }
        }
        extent = main;
        int cross = widest * spans + crossPad;
        setMeasuredDimension(resolveSize(v ? cross : main, widthSpec), resolveSize(v ? main : cross, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean v = vertical();
        int spans = spans();
        int cell = (v ? r - l - getPaddingLeft() - getPaddingRight() : b - t - getPaddingTop() - getPaddingBottom()) / spans;
        int main = v ? getPaddingTop() : getPaddingLeft();
        int line = 0;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int cross = (i % spans) * cell;
            if (v) {
                int x = getPaddingLeft() + cross + lp.leftMargin;
                int y = main + lp.topMargin;
                child.layout(x, y, x + w, y + h);
                line = Math.max(line, h + lp.topMargin + lp.bottomMargin);
            } else {
                int x = main + lp.leftMargin;
                int y = getPaddingTop() + cross + lp.topMargin;
                child.layout(x, y, x + w, y + h);
                line = Math.max(line, w + lp.leftMargin + lp.rightMargin);
            }
            if (i % spans == spans - 1 || i == n - 1) {
                main += line;
                line = 0;
            }
        }
        scrollBy(0, 0);
    }

    /** Scrolls along the layout's axis, within the content. */
    @Override
    public void scrollBy(int x, int y) {
        boolean v = vertical();
        int max = Math.max(0, extent - (v ? getHeight() : getWidth()));
        int to = Math.max(0, Math.min(max, (v ? getScrollY() + y : getScrollX() + x)));
        // Moves the view's own scroll offset with scrollTo, whereas AndroidX RecyclerView ignores
        // scrollTo and scrolls by moving its children.
        scrollTo(v ? 0 : to, v ? to : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        float at = vertical() ? e.getY() : e.getX();
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastTouch = at;
            dragging = false;
        } else if (action == MotionEvent.ACTION_MOVE && !dragging && Math.abs(at - lastTouch) > touchSlop) {
            dragging = true;
            lastTouch = at;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean v = vertical();
        float at = v ? e.getY() : e.getX();
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            int d = (int) (lastTouch - at);
            scrollBy(v ? 0 : d, v ? d : 0);
            lastTouch = at;
        } else if (action == MotionEvent.ACTION_DOWN) {
            lastTouch = at;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Lifting the finger only ends the drag and there is no fling, unlike AndroidX, which
            // keeps scrolling with the release velocity.
            dragging = false;
        }
        return true;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children get plain MarginLayoutParams, where AndroidX uses its own
        // RecyclerView.LayoutParams.
        return new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) recyclerView.rebuild();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getItemViewType() {
            return viewType;
        }
    }

    /** How the items are arranged; see LinearLayoutManager and GridLayoutManager. */
    public abstract static class LayoutManager {
        int orientation = VERTICAL;
        int spanCount = 1;
    }
}
