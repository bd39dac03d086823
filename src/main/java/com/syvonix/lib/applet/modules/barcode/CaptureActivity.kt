/*
 * Hosts the barcode scanning screen. A DecoratedBarcodeView decodes live camera frames through a
 * CaptureManager, and the activity forwards its resume, pause, destroy, save-state and permission
 * callbacks to that manager. A picked image is decoded on its own path: a DecodeTask posts its
 * outcome to resultHandler, which on success stores the text and format as the activity result and
 * finishes. Pinch and double-tap gestures zoom the preview. A torch button and an image picker
 * button are shown depending on hardware and an intent extra, and a button that ends up alone is
 * re-centred.
 */
package com.syvonix.lib.applet.modules.barcode

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.barcode.flash.FlashlightHelper
import com.syvonix.lib.applet.modules.base.AppBaseActivity
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.ext.isVisible
import com.syvonix.lib.applet.modules.ext.orZero
import com.google.zxing.DecodeHintType
import com.google.zxing.Result

import java.util.EnumMap

import k0.H_2

class CaptureActivity : AppBaseActivity() {

    /**
     * Created only at the end of onCreate, so every lifecycle forward uses a null-safe call.
     */
    private var captureManager: CaptureManager? = null
    /**
     * Tracked locally and flipped on each click, starting off. It is never read back from the
     * camera.
     */
    private var torchOn = false

    private val scaleGestureDetector by lazy {
        ScaleGestureDetector(this, object : ScaleGestureDetector.OnScaleGestureListener {
            // Amplifies the pinch step. A scaleFactor of 1.1 gives 1.98, 0.9 gives 0.5, and
            // exactly 1 gives 1.0, which means no change.
            private fun zoomFactor(detector: ScaleGestureDetector): Double {
                return if (detector.scaleFactor > 1f) {
                    detector.scaleFactor * 1.8
                } else if (detector.scaleFactor < 1f) {
                    detector.scaleFactor / 1.8
                } else {
                    1.0
                }
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val factor = zoomFactor(detector)
                findViewById<DecoratedBarcodeView>(
                    R.id.barcodeScannerView
                ).barcodeView.zoom(factor, false)
                // Returning false leaves the event unconsumed, so the next scaleFactor is measured
                // from the last accepted event rather than from this step.
                return false
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                val factor = zoomFactor(detector)
                findViewById<DecoratedBarcodeView>(
                    R.id.barcodeScannerView
                ).barcodeView.zoom(factor, true)
                // Returning true is what makes the detector go on delivering onScale and
                // onScaleEnd for this gesture.
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val factor = zoomFactor(detector)
                findViewById<DecoratedBarcodeView>(
                    R.id.barcodeScannerView
                ).barcodeView.zoom(factor, false)
            }

        })
    }

    private val gestureDetector by lazy {
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(event: MotionEvent): Boolean {
                findViewById<DecoratedBarcodeView>(
                    R.id.barcodeScannerView
                ).barcodeView.doubleTapZoom()
                return true
            }
        })
    }

    override fun initStatusBarStyle() = BaseActivity.StatusBarStyle.TRANSPARENT_FRONT_LIGHT

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker is ignored. A null data URI is still handed to DecodeTask.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_PHOTO_SCAN -> DecodeTask(
                    context = this,
                    uri = data?.data,
                    decoder = createDecoder(),
                    handler = resultHandler
                ).start()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        com.syvonix.lib.applet.modules.ext.edgeToEdge(this)
        super.onCreate(savedInstanceState)
        // Runs only when the app targets API 35 or newer and the device also runs API 35 or newer.
        if (applicationInfo.targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
        ) {
            cn.jiguang.ag.e_2.p(window)
        }
        setContentView(R.layout.fin_applet_activity_barcode_capture)

        // The layout's base bottom margins are captured once, before any insets arrive, so each
        // insets pass adds to the layout value instead of compounding. For example, a base of 24
        // plus 48 gives 72 on every pass. The value is 0 when the params carry no margins.
        val flashlightHeight = findViewById<ImageView>(R.id.flashlightIv).layoutParams.run {
            this as? ViewGroup.MarginLayoutParams
        }?.bottomMargin.orZero()

        val selectImageHeight = findViewById<ImageView>(R.id.selectImageIv).layoutParams.run {
            this as? ViewGroup.MarginLayoutParams
        }?.bottomMargin.orZero()

        val backIv = findViewById<ImageView>(R.id.backIv)
        // The callback sets the back button's top padding, adds a value from the insets to both
        // buttons' base bottom margins, and returns the insets unchanged.
        H_2.j(backIv) { v, insets ->
            v.setPadding(
                v.paddingLeft,
                insets.d(),
                v.paddingRight,
                v.paddingBottom,
            )

            val bottom = insets.a()
            findViewById<ImageView>(R.id.flashlightIv).layoutParams.run {
                this as? ViewGroup.MarginLayoutParams
            }?.let {
                it.bottomMargin = flashlightHeight + bottom
                // The params are reassigned so the view requests a new layout with the changed
                // margin.
                findViewById<ImageView>(R.id.flashlightIv).layoutParams = it
            }

            findViewById<ImageView>(R.id.selectImageIv).layoutParams.run {
                this as? ViewGroup.MarginLayoutParams
            }?.let {
                it.bottomMargin = selectImageHeight + bottom
                findViewById<ImageView>(R.id.selectImageIv).layoutParams = it
            }

            insets
        }

        backIv.setOnClickListener {
            onBackPressed()
        }
        // Both detectors see every event. The listener returns the scale detector's result, and
        // the double-tap detector's result is dropped.
        findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            scaleGestureDetector.onTouchEvent(event)
        }

        //如果有闪光灯，否则隐藏
        if (FlashlightHelper.hasFlashlight(this)) {
            findViewById<ImageView>(R.id.flashlightIv).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.flashlightIv).setOnClickListener { v ->
                torchOn = !torchOn
                if (torchOn) {
                    findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).setTorchOn()
                } else {
                    findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).setTorchOff()
                }
            }
        }

        //扫相册扫码
        if (!intent.getBooleanExtra("onlyFromCamera", false)) {
            findViewById<ImageView>(R.id.selectImageIv).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.selectImageIv).setOnClickListener { launchImagePicker() }
        }

        // Must run after both visibility decisions, because it positions the buttons by their
        // final visibility.
        updateButtonLayout()

        // initializeFromIntent reads the intent and saved state before startDecoding begins
        // scanning.
        captureManager = CaptureManager(this, findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView)).apply {
            initializeFromIntent(intent, savedInstanceState)
            startDecoding()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        captureManager?.onDestroy()
    }

    /**
     * The scanner view gets the first chance at key events, and the default handling runs only if
     * it declines.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).onKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        captureManager?.onPause()
    }

    /**
     * Permission results go straight to the manager without calling super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        captureManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        captureManager?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureManager?.onSaveInstanceState(outState)
    }

    /**
     * Builds a fresh decoder for each picked image from the scanner view's factory. The
     * result-point callback is passed in as a hint and can only be linked to the decoder after the
     * decoder exists.
     */
    private fun createDecoder(): BarcodeDecoder {
        findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).apply {
            val resultPointCallback = DecoderResultPointCallback()
            val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
                put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback)
            }
            return decoderFactory.createDecoder(hints).also {
                resultPointCallback.setDecoder(it)
            }
        }
    }

    private fun launchImagePicker() {
        Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }.let {
            startActivityForResult(it, REQUEST_CODE_PHOTO_SCAN)
        }
    }

    companion object {
        /**
         * Ties onActivityResult back to the request made in launchImagePicker.
         */
        private const val REQUEST_CODE_PHOTO_SCAN = 30030
        /**
         * Sets the decoded text under "result" and the format name under "scanType" as an OK
         * result. It does not finish the activity; callers do that.
         */
        fun sendResult(activity: Activity, result: Result) {
            Intent().run {
                putExtra("result", result.text)
                putExtra("scanType", result.barcodeFormat.toString())

                activity.setResult(Activity.RESULT_OK, this)
            }
        }
    }

    /**
     * Created on first use, which happens when a picked image is decoded in onActivityResult, so
     * the handler binds to the main looper.
     */
    private val resultHandler by lazy {
        Handler(Handler.Callback {
            // Messages that arrive after the activity has started finishing are swallowed, for
            // example a decode that completes after the user left.
            if (isFinishing) {
                return@Callback true
            }
            when (it.what) {
                R.id.zxing_decode_succeeded -> try {
                    // The result is set before finish so the caller receives it. If the cast or
                    // the notifier throws, the stack trace is printed and the rest of the block is
                    // skipped.
                    sendResult(this, it.obj as Result)
                    finish()
                    captureManager?.getSuccessNotifier()?.notifySuccess()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                R.id.zxing_decode_failed -> Toast.makeText(
                    this,
                    R.string.fin_applet_scan_image_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
            return@Callback true
        })
    }

    /**
     * When both buttons are visible the layout's side-by-side rules stay. A single visible button
     * loses the rule placing it beside the other one and is centred horizontally instead.
     */
    private fun updateButtonLayout() {
        if ((findViewById<ImageView>(R.id.flashlightIv).isVisible() && findViewById<ImageView>(R.id.selectImageIv).isVisible())) {
            //两个按钮都显示，全是默认layout
        } else {
            //只显示一个按钮，横向居中,删除右对齐，加上居中对齐
            if (findViewById<ImageView>(R.id.flashlightIv).isVisible()) {
                (findViewById<ImageView>(R.id.flashlightIv).layoutParams as android.widget.RelativeLayout.LayoutParams)
                    .apply {
                        removeRule(android.widget.RelativeLayout.START_OF)
                        addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL)
                        findViewById<ImageView>(R.id.flashlightIv).layoutParams = this
                    }
            }
            if (findViewById<ImageView>(R.id.selectImageIv).isVisible()) {
                (findViewById<ImageView>(R.id.selectImageIv).layoutParams as android.widget.RelativeLayout.LayoutParams)
                    .apply {
                        removeRule(android.widget.RelativeLayout.END_OF)
                        addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL)
                        findViewById<ImageView>(R.id.selectImageIv).layoutParams = this
                    }
            }
        }
    }


}
