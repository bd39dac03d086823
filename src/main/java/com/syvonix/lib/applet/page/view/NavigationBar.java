/*
 * Lays out a fixed-height title bar in code and keeps the centred title from running under the
 * back button or the capsule. The title's left and right margins are recomputed on every measure
 * from the back button's width and, when capsule adaptation is on, from the capsule's width.
 * setAdaptToCapsule and bindCapsule therefore only store state and request a layout. The
 * navigation style alone decides whether the bar is visible; the other setters change text, colour
 * and the back button.
 */
package com.syvonix.lib.applet.page.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The applet's title bar: a back button on the left and a centred title, with room on the right
 * for the capsule when it is bound or adapted to. Styles: "default" shows it, "custom" and "hide"
 * leave the page without a bar.
 */
public class NavigationBar extends FrameLayout {

    private final TextView leftButton;
    private final TextView titleView;
    private boolean adaptToCapsule;
    private CapsuleView capsuleView;
    private String navigationStyle = "default";

    public NavigationBar(Context context) {
        this(context, null);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 44 dp is the bar's least height; the back button and title rows are 44 dp tall as well.
        setMinimumHeight((int) (44 * density));
        leftButton = new TextView(context);
        leftButton.setText("\u2039");
        leftButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        leftButton.setGravity(Gravity.CENTER);
        leftButton.setTextColor(Color.BLACK);
        addView(leftButton, new LayoutParams((int) (44 * density), (int) (44 * density), Gravity.START | Gravity.CENTER_VERTICAL));
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(Color.BLACK);
        // One line keeps a long title inside the 44 dp row; the margins set in onMeasure narrow it
        // further.
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (44 * density), Gravity.CENTER);
        addView(titleView, titleParams);
        setBackgroundColor(Color.WHITE);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
        leftButton.setTextColor(color);
    }

    public void setLeftButtonVisible(boolean visible) {
        leftButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnLeftButtonClickListener(View.OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    /**
     * The title keeps clear of the capsule drawn over the bar's right end.
     */
    public void setAdaptToCapsule(boolean adapt) {
        adaptToCapsule = adapt;
        requestLayout();
    }

    public void setNavigationStyle(String style) {
        // A null style becomes "default"; any style other than exactly "default", unknown ones
        // included, hides the bar.
        navigationStyle = style == null ? "default" : style;
        setVisibility("default".equals(navigationStyle) ? VISIBLE : GONE);
    }

    public String getNavigationStyle() {
        return navigationStyle;
    }

    /**
     * Lines the capsule up with the bar; the listener, when given, handles its more button.
     */
    public void bindCapsule(CapsuleView capsuleView, View.OnClickListener moreListener) {
        this.capsuleView = capsuleView;
        // Binding switches adaptation on even before the capsule has a width.
        adaptToCapsule = true;
        if (moreListener != null) {
            capsuleView.setOnMoreButtonClickListener(moreListener);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The back button's fixed 44 dp width is the least margin on each side of the title.
        int side = leftButton.getLayoutParams().width;
        if (adaptToCapsule) {
            // With no capsule bound, or one not yet laid out (width 0), 96 dp is used instead; at
            // density 2 that gives 192 px on each side.
            side = Math.max(side, capsuleView != null && capsuleView.getWidth() > 0
                    ? capsuleView.getWidth() : (int) (96 * getResources().getDisplayMetrics().density));
        }
        LayoutParams titleParams = (LayoutParams) titleView.getLayoutParams();
        // Both margins take the same value so the title stays centred on the whole bar, not on the
        // space left of the capsule.
        titleParams.leftMargin = side;
        titleParams.rightMargin = side;
        // The margins are set before super.onMeasure so this same pass measures the title with
        // them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
