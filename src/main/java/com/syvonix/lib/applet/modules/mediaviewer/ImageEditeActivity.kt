/*
 * Shows an image and lets the user crop and rotate it, then writes the result as a JPEG into a
 * directory given by the caller and returns its paths and size to the calling activity. Intent
 * extras choose between a preview screen (ll_image_show) and a crop screen (ll_image_edit);
 * fixed-crop mode skips the preview and opens straight into the crop view locked to a ratio. In
 * free mode, confirming a crop puts the clipped bitmap into the preview and stores it in
 * confirmedBitmap. The final Done saves either confirmedBitmap or the original through
 * saveAndSendBitmap, which sets RESULT_OK and finishes, while cancelling sets RESULT_CANCELED.
 * initView must run before initData because the click handlers in initData use the views it binds.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import cn.jiguang.ag.e_2

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.appId
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.ext.applyStatusBar
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.onBackPressedHandle
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.prepareStatusBar
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.widget.PictureClipPreview
import com.syvonix.lib.applet.widget.PictureClipView

import java.io.File

import k0.H_2
import k0.n0_2

internal class ImageEditeActivity : BaseActivity() {

    private lateinit var llImageShow: View
    private lateinit var ivImageShow: PictureClipPreview
    private lateinit var tvCancel: View
    private lateinit var ivEdit: View
    private lateinit var tvDone: View
    private lateinit var llImageEdit: View
    private lateinit var imageClip: PictureClipView
    private lateinit var ivReset: ImageView
    private lateinit var ivRotate: View
    private lateinit var ivCancel: View
    private lateinit var ivDone: View
    // 用于判定 一级界面 的裁切框 是否之前有过更新，如果没有更新过则需要重置裁切框
    private var isClipEdited = false
    /**
     * Holds the last bitmap confirmed with ivDone in free mode; tvDone reads it only when
     * isClipEdited is true.
     */
    private var confirmedBitmap: Bitmap? = null

    override fun initStatusBarStyle(): StatusBarStyle {
        return StatusBarStyle.DEFAULT
    }

    private fun configStatusBar() {
        prepareStatusBar()
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        applyStatusBar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        configStatusBar()
        super.onCreate(savedInstanceState)
        if (applicationInfo.targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
        ) {
            e_2.p(window)
        }
        // The layout must be inflated here, before initView and initData look up views with
        // findViewById.
        setContentView(R.layout.fin_applet_activity_image_edite)
        initView()
        initData()
    }

    override fun onBackPressed() {
        onBackPressedHandle()

        // super.onBackPressed is skipped once the fragment manager has saved its state, because
        // fragment transactions after that point throw IllegalStateException.
        if (supportFragmentManager.isStateSaved) {
            return
        }
        super.onBackPressed()
    }

    private fun initView() {
        val tvCancel: TextView = findViewById(R.id.tv_cancel)
        // The start margin is read once, outside the insets callback, so each callback adds the
        // current left value to the layout's own margin instead of stacking on its last result;
        // for example, a margin of 16 with left 24 gives 40, and a later left of 0 brings it back
        // to 16.
        val topButtonCurMarginStart = (tvCancel.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart.orZero()

        val rlControl: RelativeLayout = findViewById(R.id.rl_control)
        H_2.j(rlControl) { v, insets: n0_2 ->
            val left: Int = insets.b()
            val right: Int = insets.c()
            val bottom: Int = insets.a()
            // Only the left, right and bottom padding follow the insets; the top padding keeps its
            // laid-out value, and the edit panel below gets the same treatment.
            v.setPadding(left, v.paddingTop, right, bottom)
            (tvCancel.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.leftMargin = topButtonCurMarginStart + left
                tvCancel.layoutParams = it
            }

            val llImageEdit: RelativeLayout = findViewById(R.id.ll_image_edit)
            llImageEdit.setPadding(left, llImageEdit.paddingTop, right, bottom)
            insets
        }

        llImageShow = findViewById(R.id.ll_image_show)
        ivImageShow = findViewById(R.id.iv_image_show)
        this.tvCancel = findViewById(R.id.tv_cancel)
        ivEdit = findViewById(R.id.iv_edit)
        tvDone = findViewById(R.id.tv_done)
        llImageEdit = findViewById(R.id.ll_image_edit)
        imageClip = findViewById(R.id.image_clip)
        ivReset = findViewById(R.id.iv_reset)
        ivRotate = findViewById(R.id.iv_rotate)
        ivCancel = findViewById(R.id.iv_cancel)
        ivDone = findViewById(R.id.iv_done)

        ivReset.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                imageClip.reset()
                ivReset.isSelected = false
            }
        })
        ivRotate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                imageClip.rotate()
                ivReset.isSelected = true
            }
        })
        // ivReset's selected state tracks whether the crop view has been changed since its last
        // reset: rotating or touching selects it, and resetting clears it. Returning false leaves
        // the touch event for the crop view itself.
        imageClip.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                ivReset.isSelected = true
                return false
            }
        })
    }

    private fun initData() {
        // A missing extra becomes an empty string, and an empty path, appId or cache directory, or
        // a file that BitmapFactory cannot decode, ends initData before any of the click handlers
        // below are attached.
        val filePath = intent.getStringExtra(EXTRA_FILE_PATH) ?: ""
        val fileCacheDir = intent.getStringExtra(EXTRA_IMG_FILE_CACHE_DIR) ?: ""
        val appId = intent.appId.nullToEmpty()
        // Fixed-crop mode applies only when the mode extra is exactly "fixedCrop"; any other
        // value, including EDITE_MODE_UNFIXED_CROP or no value, gives free mode.
        val isFixedCrop = (intent.getStringExtra(EXTRA_IMG_EDITE_MODE) ?: "") == EDITE_MODE_FIXED_CROP
        val imgCropScale = intent.getStringExtra(EXTRA_IMG_CROP_SCALE) ?: ""

        if (filePath.isEmpty()) {
            return
        }
        if (appId.isEmpty()) {
            return
        }
        if (fileCacheDir.isEmpty()) {
            return
        }
        val orgBitmap = BitmapFactory.decodeFile(filePath)
        if (orgBitmap == null) {
            return
        }
        if (isFixedCrop) {
            llImageShow.visibility = View.GONE
            llImageEdit.visibility = View.VISIBLE
            imageClip.setBitmapResource(orgBitmap)
            // The ratio string maps to width and height for the crop frame; for example, "16:9"
            // calls setFixedRatio(16, 9), and a string that is not one of the seven constants sets
            // no ratio.
            when (imgCropScale) {
                EDITE_FIXED_SIZE_1X1 -> {
                    imageClip.setFixedRatio(1, 1)
                }
                EDITE_FIXED_SIZE_4X3 -> {
                    imageClip.setFixedRatio(4, 3)
                }
                EDITE_FIXED_SIZE_3X4 -> {
                    imageClip.setFixedRatio(3, 4)
                }
                EDITE_FIXED_SIZE_16X9 -> {
                    imageClip.setFixedRatio(16, 9)
                }
                EDITE_FIXED_SIZE_9X16 -> {
                    imageClip.setFixedRatio(9, 16)
                }
                EDITE_FIXED_SIZE_5X4 -> {
                    imageClip.setFixedRatio(5, 4)
                }
                EDITE_FIXED_SIZE_4X5 -> {
                    imageClip.setFixedRatio(4, 5)
                }
            }
        } else {
            ivImageShow.setBitmapResource(orgBitmap)
        }
        ivEdit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                llImageShow.visibility = View.GONE
                llImageEdit.visibility = View.VISIBLE
                // orgBitmap is loaded into the crop view only while no crop has been confirmed;
                // after a confirmed crop the crop view is shown as it was left.
                if (!isClipEdited) {
                    imageClip.setBitmapResource(orgBitmap)
                }
            }
        })
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                cancelEdite()
            }
        })
        ivCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // In fixed mode there is no preview to return to, so cancelling the crop closes
                // the activity. In free mode it returns to the preview and resets the crop view
                // and the reset button, leaving confirmedBitmap and isClipEdited as they were.
                ivImageShow.reset()
                if (isFixedCrop) {
                    cancelEdite()
                    return
                }
                llImageShow.visibility = View.VISIBLE
                llImageEdit.visibility = View.GONE
                ivReset.isSelected = false
                imageClip.reset()
            }
        })
        ivDone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // In fixed mode the clipped bitmap is saved and returned at once. In free mode it
                // replaces the preview image and is kept for tvDone.
                val clippedBitmap = imageClip.clippedBitmap
                if (isFixedCrop) {
                    saveAndSendBitmap(clippedBitmap, fileCacheDir)
                    return
                }
                llImageShow.visibility = View.VISIBLE
                llImageEdit.visibility = View.GONE
                ivImageShow.setBitmapResource(clippedBitmap)
                confirmedBitmap = clippedBitmap
                isClipEdited = true
            }
        })
        tvDone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Once a crop has been confirmed, the confirmed crop is saved instead
                // of the original bitmap.
                if (isClipEdited) {
                    val clippedBitmap = confirmedBitmap
                    saveAndSendBitmap(clippedBitmap, fileCacheDir)
                    return
                }
                saveAndSendBitmap(orgBitmap, fileCacheDir)
            }
        })
    }

    private fun cancelEdite() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    private fun saveAndSendBitmap(bitmap: Bitmap?, cropDir: String) {
        try {
            val image = Intent()
            val tmpFileName = getFileName()
            val tmpFile = File(cropDir, tmpFileName)

            // The image is written as a JPEG at quality 100 into cropDir, under a fresh name from
            // getFileName.
            FileUtils2.saveBitmap(tmpFile, bitmap, Bitmap.CompressFormat.JPEG, 100)
            image.putExtra(EXTRA_TEMP_FILE_PATH, "finfile://$tmpFileName")
            image.putExtra(EXTRA_FILE_ABSOLUTE_PATH, tmpFile.absolutePath)
            image.putExtra(EXTRA_IMAGE_WITH, bitmap?.width ?: 0)
            image.putExtra(EXTRA_IMAGE_HEIGHT, bitmap?.height ?: 0)
            setResult(Activity.RESULT_OK, image)
            finish()
            return
        } catch (e: Exception) {
            FLog.e(TAG, "saveBitmap error", e)
        }
        // Reached only when saving threw: clicking the cancel button runs cancelEdite, so the
        // caller gets RESULT_CANCELED instead of a result.
        tvCancel.performClick()
    }

    private fun getFileName(): String {
        // The name is the MD5 of "editImage" plus the current milliseconds, wrapped as "tmp_" +
        // hash + ".jpg". Two calls within the same millisecond produce the same name.
        val md5 = MD5Utils.md5("editImage" + System.currentTimeMillis())
        return "tmp_$md5.jpg"
    }

    companion object {
        private const val TAG = "ImageEditeActivity"

        /**
         * These are the keys the caller puts into the launching intent and initData reads back.
         */
        const val EXTRA_FILE_PATH = "filePath"
        const val EXTRA_IMG_FILE_CACHE_DIR = "imgFileCacheDir"
        const val EXTRA_IMG_EDITE_MODE = "imgEditeMode"
        const val EXTRA_IMG_CROP_SCALE = "imgCropScale"

        /**
         * These are the keys of the RESULT_OK intent built in saveAndSendBitmap.
         */
        const val EXTRA_TEMP_FILE_PATH = "tempFilePath"
        const val EXTRA_FILE_ABSOLUTE_PATH = "absolutePath"
        const val EXTRA_IMAGE_WITH = "imageWith"
        const val EXTRA_IMAGE_HEIGHT = "imageHeight"

        const val EDITE_MODE_FIXED_CROP = "fixedCrop"
        const val EDITE_MODE_UNFIXED_CROP = "unFixedCrop"

        /**
         * These are the ratio strings accepted in EXTRA_IMG_CROP_SCALE, each read as width:height.
         */
        const val EDITE_FIXED_SIZE_16X9 = "16:9"
        const val EDITE_FIXED_SIZE_9X16 = "9:16"
        const val EDITE_FIXED_SIZE_4X3 = "4:3"
        const val EDITE_FIXED_SIZE_3X4 = "3:4"
        const val EDITE_FIXED_SIZE_5X4 = "5:4"
        const val EDITE_FIXED_SIZE_4X5 = "4:5"
        const val EDITE_FIXED_SIZE_1X1 = "1:1"

        /**
         * Lists the same seven ratio strings that initData matches against.
         */
        val supportFixedSize =
            listOf(
                EDITE_FIXED_SIZE_16X9,
                EDITE_FIXED_SIZE_9X16,
                EDITE_FIXED_SIZE_4X3,
                EDITE_FIXED_SIZE_3X4,
                EDITE_FIXED_SIZE_5X4,
                EDITE_FIXED_SIZE_4X5,
                EDITE_FIXED_SIZE_1X1)
    }
}
