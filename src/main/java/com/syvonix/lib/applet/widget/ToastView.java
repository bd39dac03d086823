/*
 * Shows a toast overlay with optional text, a status icon or decoded image, a loading spinner and
 * an optional touch-blocking mask, then hides it after a delay. The JSON entry point parses the
 * options, resolves the image path through the config and hands off to the private show. That
 * method sets the title width first, then the mask, then the image or icon, and then schedules the
 * auto-hide. One Handler and one Runnable carry the pending hide, and both show methods, hide and
 * detach cancel it first. The spinner's visibility doubles as the loading state used by the
 * conflict-aware hide methods.
 */
package com.syvonix.lib.applet.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.modules.ext.BitmapUtilKtKt;
import com.syvonix.lib.applet.modules.ext.DisplayUtils;
import com.syvonix.lib.applet.modules.log.FLog;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ToastView extends FrameLayout {
    private static final String TAG = "ToastView";

    /**
     * Created in init, it posts mRunnable to run the delayed auto-hide.
     */
    private Handler mHandler;
    private LinearLayout mLayout;
    private ImageView mImage;
    private ProgressBar mLoading;
    private TextView mText;

    /**
     * Kept as a single instance so removeCallbacks can cancel exactly the hide that was posted.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    /**
     * Only set by the two-argument constructor; when null, image paths from JSON are used as
     * given.
     */
    private AppConfig appConfig;


    public ToastView(Context context) {
        super(context);
        init(context);
    }

    public ToastView(Context context, AppConfig appConfig) {
        super(context);
        this.appConfig = appConfig;
        init(context);
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Starts hidden, inflates the layout into this frame and caches the child views; new Handler()
     * binds to the looper of the constructing thread.
     */
    private void init(Context context) {
        setVisibility(GONE);

        inflate(context, R.layout.fin_applet_toast_view, this);

        mLayout = (LinearLayout) findViewById(R.id.toast_layout);
        mImage = (ImageView) findViewById(R.id.toast_image);
        mLoading = (ProgressBar) findViewById(R.id.toast_loading);
        mText = (TextView) findViewById(R.id.toast_text);

        mHandler = new Handler();
    }

    /**
     * With an image, the box is at least 120dp square, the text gets 12dp margins (8dp below), and
     * the icon sits 24dp down when text is shown or centered otherwise. Without one, the box is at
     * least 48dp and the text gets 14dp above and below.
     */
    private void changeLayout(boolean hasImage) {
        int texSpace = DisplayUtils.dp2px(ToastView.this, 12);
        LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) mText.getLayoutParams();

        if (hasImage) {
            textParams.topMargin = texSpace;
            textParams.bottomMargin = DisplayUtils.dp2px(ToastView.this, 8);
            textParams.leftMargin = texSpace;
            textParams.rightMargin = texSpace;

            int width = DisplayUtils.dp2px(ToastView.this, 120);
            int height = DisplayUtils.dp2px(ToastView.this, 120);

            mLayout.setMinimumWidth(width);
            mLayout.setMinimumHeight(height);

            LinearLayout.LayoutParams mLoadingParam = (LinearLayout.LayoutParams) mLoading.getLayoutParams();
            LinearLayout.LayoutParams mImageParam = (LinearLayout.LayoutParams) mImage.getLayoutParams();

            // This reads the text's visibility, so show must set the title before calling
            // setImage.
            if (mText.getVisibility() == View.VISIBLE) {
                int margin = DisplayUtils.dp2px(ToastView.this, 24);

                mLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                mLoadingParam.topMargin = margin;
                mImageParam.topMargin = margin;
            } else {
                mLayout.setGravity(Gravity.CENTER);
                mLoadingParam.topMargin = 0;
                mImageParam.topMargin = 0;
            }

            return;
        }

        int padding = DisplayUtils.dp2px(ToastView.this, 14);
        textParams.leftMargin = texSpace;
        textParams.rightMargin = texSpace;
        textParams.topMargin = padding;
        textParams.bottomMargin = padding;

        int width = DisplayUtils.dp2px(ToastView.this, 48);
        int height = DisplayUtils.dp2px(ToastView.this, 48);

        mLayout.setMinimumWidth(width);
        mLayout.setMinimumHeight(height);

        mLayout.setGravity(Gravity.CENTER);
    }

    /**
     * Exact, case-sensitive match against the four keywords; null simply returns false.
     */
    private boolean isIcon(String icon) {
        List<String> icons = Arrays.asList(
                "success",
                "error",
                "loading",
                "none");

        return icons.contains(icon);
    }

    /**
     * An empty value hides both graphics, a keyword goes to setIcon, and anything else is treated
     * as a file path to decode. When decoding yields null, the icon is the fallback: empty hides
     * the image, a keyword is shown, and any other text shows success.
     */
    private void setImage(String image, String icon) {
        if (TextUtils.isEmpty(image)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(GONE);
            changeLayout(false);
            return;
        }

        // 判断图标
        if (isIcon(image)) {
            setIcon(image);
            return;
        }

        // 加载图片
        mLoading.setVisibility(GONE);

        Bitmap bitmap = BitmapUtilKtKt.decodeBitmapFile(new File(image), null);

        if (bitmap != null) {
            mImage.setVisibility(VISIBLE);
            mImage.setImageBitmap(bitmap);
            changeLayout(true);
        } else {
            if (TextUtils.isEmpty(icon)) {
                mImage.setVisibility(GONE);
                changeLayout(false);
            } else if (isIcon(icon)) {
                setIcon(icon);
            } else {
                // For example, an unreadable image path with icon "warn" ends up showing the
                // success drawable.
                setIcon("success");
            }
        }
    }

    /**
     * A string matching none of the four keywords leaves the views and layout unchanged.
     */
    private void setIcon(String icon) {
        if ("success".equals(icon)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(VISIBLE);
            mImage.setImageResource(R.drawable.fin_applet_toast_success);
            changeLayout(true);
            return;
        }

        if ("error".equals(icon)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(VISIBLE);
            mImage.setImageResource(R.drawable.fin_applet_public_toast_error);
            changeLayout(true);
            return;
        }

        if ("loading".equals(icon)) {
            mLoading.setVisibility(VISIBLE);
            mImage.setVisibility(GONE);
            changeLayout(true);
            return;
        }

        if ("none".equals(icon)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(GONE);
            changeLayout(false);
        }
    }

    /**
     * When masked, touch events delivered to this view are consumed; otherwise the listener is
     * removed.
     */
    private void setMask(boolean mask) {
        if (mask) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 消耗所有事件，不再传递给后续Listener
                    return true;
                }
            });
            return;
        }

        setOnTouchListener(null);
    }

    /**
     * Cancels any pending auto-hide without changing visibility.
     */
    public void clearCallbacks() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    public void hide() {
        setVisibility(GONE);

        clearCallbacks();
    }

    /**
     * There is no separate flag; loading is inferred from the spinner being visible.
     */
    public boolean isLoading() {
        return mLoading.getVisibility() == VISIBLE;
    }

    /**
     * Cancels the pending hide so the runnable does not run after the view leaves the window.
     */
    @Override
    public void onDetachedFromWindow() {
        clearCallbacks();
        super.onDetachedFromWindow();
    }

    /**
     * @param loading 是否显示loading
     * @param data    展示的数据
     */
    public void show(boolean loading, String data) {
        // Defaults are a 1500ms duration and no mask; if data is null or not valid JSON, the error
        // is logged and the toast shows with those defaults and a null title, so the text is
        // hidden.
        clearCallbacks();

        String title = null;
        String icon = null;
        String image = null;
        long duration = 1500L;
        boolean mask = false;

        try {
            JSONObject json = new JSONObject(data);
            title = json.optString("title");
            icon = json.optString("icon");
            image = json.optString("image");
            duration = json.optLong("duration", 1500L);
            mask = json.optBoolean("mask", false);
        } catch (Exception e) {
            FLog.e(TAG, e.getMessage());
        }

        // optString returns an empty string for missing keys, so resolution runs only when an
        // image was actually given.
        if (image != null && !image.isEmpty() && appConfig != null) {
            image = appConfig.getLocalFileAbsolutePath(getContext(), image);
        }

        show(loading, title, icon, image, duration, mask);
    }

    /**
     * 显示 Toast 消息
     */
    private void show(boolean loading,
                      String title,
                      String icon,
                      String image,
                      Long duration,
                      boolean mask) {
        // Repeated here because showLoading, showToast and showForever reach this method directly.
        clearCallbacks();

        if (TextUtils.isEmpty(title)) {
            mText.setText("");
            mText.setVisibility(GONE);
        } else {
            BigDecimal value;

            // Despite the names, this is the line height in pixels and the width of one CJK glyph,
            // so the ratio converts the limit into ems.
            double lines = mText.getLineHeight();
            double perLineWords = mText.getPaint().measureText("测");

            // Limit the text width in ems, wider when neither icon nor image is shown
            if (loading || (!TextUtils.isEmpty(icon) && !icon.equals("none")) || (!TextUtils.isEmpty(image) && !image.equals("none"))) {
                // For example, with a 40px line height and a 30px glyph, 8 / (40/30) = 6 ems; the
                // no-graphic branch gives 12 / (40/30) = 9 ems.
                value = BigDecimal.valueOf(8 / (lines / perLineWords));
            } else {
                value = BigDecimal.valueOf(12 / (lines / perLineWords));
            }

            // Rounds up, so a fractional 6.2 allows 7 ems.
            mText.setMaxEms(value.setScale(0, RoundingMode.UP).intValue());
            mText.setText(title);
            mText.setVisibility(VISIBLE);
        }

        setMask(mask);

        // Loading shows the spinner and schedules no timer, so it stays until a hide call.
        if (loading) {
            setImage("loading", null);
        } else {
            // An image takes precedence, with the icon passed along as its fallback.
            if (!TextUtils.isEmpty(image)) {
                setImage(image, icon);
            } else {
                setImage(icon, null);
            }

            // A null or negative duration keeps the toast up, while 0 hides it on the next handler
            // turn.
            if (duration != null && duration >= 0) {
                mHandler.postDelayed(mRunnable, duration);
            }
        }

        // Made visible only after the text, mask and graphic are configured.
        setVisibility(VISIBLE);
    }

    /**
     * The duration is null, but the loading path ignores it anyway.
     */
    public void showLoading(String title, boolean mask) {
        show(true, title,null, null, null, mask);
    }

    public void showToast(String title,
                          String icon,
                          String image,
                          Long duration,
                          boolean mask) {
        show(false, title, icon, image, duration, mask);
    }

    /**
     * An empty image routes to the icon path, and -1 prevents any auto-hide.
     */
    public void showForever(String title, String icon) {
        show(false, title, icon, "", -1L, false);
    }

    /**
     * Null arguments, a missing noConflict flag or invalid JSON all fall back to a plain hide.
     * With noConflict, the method name selects which state may be hidden, and an unrecognized name
     * hides nothing.
     */
    public void hide(String methodName, String options) {
        if (options == null || methodName == null) {
            this.hide();
            return;
        }

        try {
            JSONObject json = new JSONObject(options);
            if (json.optBoolean("noConflict")) {
                if (TextUtils.equals(methodName, "hideLoading")) {
                    this.hideWithoutConflict(true);
                } else if (TextUtils.equals(methodName, "hideToast")) {
                    this.hideWithoutConflict(false);
                }
            } else {
                this.hide();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.hide();
        }
    }

    /**
     * For example, hideWithoutConflict(true) while a plain toast is showing does nothing, so a
     * hideLoading call cannot dismiss a toast.
     */
    public void hideWithoutConflict(boolean hideLoading) {
        boolean isLoading = isLoading();
        if (hideLoading && isLoading) {
            hide();
        } else if (!hideLoading && !isLoading) {
            hide();
        }
    }

}
