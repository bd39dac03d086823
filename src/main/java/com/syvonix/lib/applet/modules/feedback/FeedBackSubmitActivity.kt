/*
 * Shows and submits a feedback form for one applet, and the QUESTION_TYPE extra picks the form's
 * kind: product suggestion, complaint or dysfunction. onCreate resolves the app id and its
 * context, reads the extras, binds the views and then configures them for that type. Picked images
 * go from ImageChooseBridge to uploadCallback and then into a chain that uploads them one at a
 * time. Each upload that succeeds adds an entry to selectedImages, the list behind the image grid,
 * which also ends with an add tile. On submit, SubmitClickListener calls submitFeedback, sometimes
 * after uploadLogFile. That sends a FeedbackReq with the uploaded image ids and, on success, opens
 * the success screen and finishes all feedback activities.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.callback.ChooseImageBridgeCallback
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.externallib.multitype.MultiTypeAdapter
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.appId
import com.syvonix.lib.applet.main.startFeedBackSubmitSuccessActivity
import com.syvonix.lib.applet.main.startMediaViewerActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.feedback.imagechoose.ChooseImageCallback
import com.syvonix.lib.applet.modules.feedback.imagechoose.ImageChooseBridge
import com.syvonix.lib.applet.modules.feedback.imagechoose.ImageChooseFile
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.netdisk.NetDiskManager
import com.syvonix.lib.applet.netdisk.UploadResponse
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.modules.common.DeviceManager
import com.syvonix.lib.applet.utils.async
import com.syvonix.lib.applet.utils.encrypt
import com.syvonix.lib.applet.widget.LoadingDialog
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class FeedBackSubmitActivity : FeedBackBaseActivity() {

    /**
     * Prefers the context registered for appId and otherwise uses the default one. It is lazy and
     * reads appId, so it must not be touched before onCreate assigns appId.
     */
    private val finContextOrNull by lazy {
        FinAppEnv.getFinContext(appId) ?: FinAppEnv.getFinContext()
    }

    /**
     * Throws when no context was found, but onCreate finishes the activity before anything reads
     * it in that case.
     */
    private val appConfig by lazy {
        finContextOrNull?.appConfig ?: throw NullPointerException()
    }

    /**
     * Used only to give the media viewer a writable directory path.
     */
    private val storeDirProvider by lazy {
        AppletStoreDirProvider.createByAppConfig(this, appConfig)
    }

    private lateinit var navigationBar: NavigationBar
    private lateinit var imageRecyclerView: RecyclerView
    private lateinit var typeTitle: TextView
    private lateinit var appInfoLayout: View
    private lateinit var allowPlatformLayout: View
    private lateinit var appIcon: ImageView
    private lateinit var appName: TextView
    private lateinit var subtypeTitle: TextView
    internal lateinit var contentEdit: EditText
    private lateinit var contentCount: TextView
    private lateinit var imageTitle: TextView
    private lateinit var imageCount: TextView
    private lateinit var contactEdit: EditText
    private lateinit var contactCount: TextView
    private lateinit var allowCheck: CheckBox
    private lateinit var combineHint: TextView
    private lateinit var complaintDesc: TextView
    private lateinit var submitButton: TextView
    private lateinit var logCheck: CheckBox

    /**
     * Backs the image grid. setupViews hands it selectedImages, and every change to that list is
     * followed by notifyDataSetChanged.
     */
    private val adapter = MultiTypeAdapter()
    internal lateinit var questionType: String
    internal lateinit var appId: String
    private var subTypeKey = ""
    private var subType: FeedbackQuestionType? = null

    private var feedbackBridge: ImageChooseBridge? = null
    /**
     * The grid's add tile. It starts as the only item, stays last, and is absent only while four
     * images are shown.
     */
    private val addButtonItem = FeedbackQuestionImg()
    /**
     * Holds uploaded images followed by addButtonItem, or exactly maxImageCount images with no
     * tile. Both the upload-success handler and the delete handler keep this shape.
     */
    private val selectedImages = mutableListOf<FeedbackQuestionImg>()
        .apply { this.add(addButtonItem) }

    private val maxImageCount = 4
    /**
     * SubmitClickListener sets this before a submission. Only a failed request clears it, because
     * a successful one closes the screen.
     */
    internal var isSubmitting: Boolean = false
    private var loadingDialog: LoadingDialog? = null
    /**
     * The running log-zip task, kept so onDestroy can cancel it. It is set back to null when the
     * task finishes.
     */
    private var uploadTask: AsyncTask<*, *, *>? = null

    /**
     * Picker results go to the bridge, which reports the chosen files to uploadCallback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        feedbackBridge?.onActivityResult(requestCode, resultCode, data, uploadCallback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned first because the lazy context lookup reads appId.
        appId = intent.appId.orEmpty()
        if (appId.isEmpty()) {
            finish()
            return
        }

        // This falls back to the default context, and appConfig reads from the same context, so it
        // throws only when no context exists at all.
        if (finContextOrNull == null) {
            finish()
            return
        }

        // The order matters. readIntentExtras sets questionType and subType and creates the
        // bridge, initView binds the views, and setupViews needs both.
        setContentView(R.layout.fin_applet_activity_feedback_submit)
        readIntentExtras()
        initView()
        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a log-zip task that is still running when the screen closes.
        uploadTask?.let {
            it.cancel(true)
            uploadTask = null
        }
        dismissLoadingDialog()
    }

    /**
     * Used as the joinToString transform in submitFeedback, turning each image entry into its
     * server id.
     */
    private class ItemNameMapper {
        companion object {
            fun getItemName(it: FeedbackQuestionImg): String {
                return it.id
            }
        }
    }

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        imageRecyclerView = findViewById(R.id.rv_question_imgs)
        typeTitle = findViewById(R.id.tv_type_title)
        appInfoLayout = findViewById(R.id.ll_app_info)
        allowPlatformLayout = findViewById(R.id.ll_allow_platform)
        appIcon = findViewById(R.id.iv_app_icon)
        appName = findViewById(R.id.tv_app_name)
        subtypeTitle = findViewById(R.id.tv_subtype_title)
        contentEdit = findViewById(R.id.et_content)
        contentCount = findViewById(R.id.tv_content_count)
        imageCount = findViewById(R.id.tv_img_count)
        contactEdit = findViewById(R.id.et_contact)
        contactCount = findViewById(R.id.tv_contact_count)
        allowCheck = findViewById(R.id.cb_allow)
        combineHint = findViewById(R.id.tv_combine_hint)
        submitButton = findViewById(R.id.btnSubmit)
        imageTitle = findViewById(R.id.tv_img_title)
        complaintDesc = findViewById(R.id.tv_com_desc)
        logCheck = findViewById(R.id.cb_log)
    }

    /**
     * Asks for album images only, compressed or original, limited to the free slots. With one
     * image already uploaded, count is 4 - 1 = 3. The bridge returns results through
     * uploadCallback.
     */
    private fun chooseImage() {
        val params = JSONObject()
        val sourceType = JSONArray()
        sourceType.put("album")
        params.put("sourceType", sourceType)
        val sizeType = JSONArray()
        sizeType.put("compressed")
        sizeType.put("original")
        params.put("sizeType", sizeType)
        params.put("count", maxImageCount - countSelectedImages())
        params.put("appId", appId)
        feedbackBridge?.chooseImage("chooseImage", params, ChooseImageBridgeCallback(this, uploadCallback))
    }

    private fun setupViews() {
        var titleId = R.string.fin_applet_fdbk_abnormal_function
        // The log checkbox appears only when logging is on and this app has log files.
        logCheck.visibility = if (isLogEnabled()) View.VISIBLE else View.GONE
        contentEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only displays the current length against 240, for example "12/240". The watcher
                // itself does not cap the text.
                contentCount.text = "${s?.length ?: 0}/240"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        contactEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The contact may only hold single-byte characters; drop the first one that is not.
                if (s != null && s.length > 0) {
                    // Matches any character above 0xff. The setText below fires this watcher
                    // again, so each such character is removed in its own pass. For example,
                    // typing "a€b" ends as "ab", with a toast.
                    val matcher = Pattern.compile("[^\\x00-\\xff]").matcher(s)
                    if (matcher.find()) {
                        val start = matcher.start()
                        // Rebuilds the text without the character at start. When start is 0, the
                        // first slice is the empty range 0..-1.
                        val item = s.toString().slice(0..(start - 1)) + s.toString().slice((start + 1) until s.toString().length)
                        contactEdit.setText(item)
                        contactEdit.setSelection(start)
                        showToast(getString(R.string.fin_applet_fdbk_report_contact_rule_limit))
                    }
                }

                // Reads contactEdit rather than s because the text may just have been replaced.
                // The counter shows the length against 30.
                contactCount.text = "${contactEdit.text.length}/30"
            }
        })
        // Both listeners lock their view for 500 ms after each click.
        combineHint.setOnClickListener(CombineHintClickListener(combineHint, 500, this))
        submitButton.setOnClickListener(SubmitClickListener(submitButton, 500, this))
        // An unmatched type keeps the initial dysfunction title and leaves the layout's other
        // defaults as they are.
        when (questionType) {
            "proSuggestion" -> {
                appInfoLayout.visibility = View.GONE
                complaintDesc.visibility = View.GONE
                allowPlatformLayout.visibility = View.GONE
                submitButton.isEnabled = true
                titleId = R.string.fin_applet_fdbk_product_suggestions
                typeTitle.text = ""
                typeTitle.height = 0
                subtypeTitle.text = getString(titleId)
                contentEdit.hint = getString(R.string.fin_applet_fdbk_report_content_hint2)
                imageTitle.text = getString(R.string.fin_applet_fdbk_report_combine_pic_no_need)
            }
            "complaint" -> {
                appInfoLayout.visibility = View.VISIBLE
                complaintDesc.visibility = View.VISIBLE
                allowPlatformLayout.visibility = View.VISIBLE
                submitButton.isEnabled = false
                // A complaint can be submitted only while the allow box is checked. The button
                // starts disabled and then follows the checkbox.
                allowCheck.setOnCheckedChangeListener { buttonView, isChecked ->
                    submitButton.isEnabled = isChecked
                }
                titleId = R.string.fin_applet_fdbk_complaint_and_report
                typeTitle.text = getString(R.string.fin_applet_fdbk_report_obj_title)
                subType?.let {
                    subtypeTitle.text = getString(it.titleResId)
                }
                contentEdit.hint = getString(R.string.fin_applet_fdbk_report_content_hint)
                imageTitle.text = getString(R.string.fin_applet_fdbk_report_combine_pic_must)
                // Only complaints show the reported app's icon and name.
                loadImage(appIcon, getFinContextNonNull().finAppInfo.appAvatar)
                appName.text = getFinContextNonNull().finAppInfo.appTitle
            }
            "dysfunction" -> {
                appInfoLayout.visibility = View.GONE
                complaintDesc.visibility = View.GONE
                allowPlatformLayout.visibility = View.GONE
                submitButton.isEnabled = true
                titleId = R.string.fin_applet_fdbk_abnormal_function
                typeTitle.text = getString(titleId)
                subType?.let {
                    subtypeTitle.text = getString(it.titleResId)
                }
                contentEdit.hint = getString(R.string.fin_applet_fdbk_report_content_hint2)
                imageTitle.text = getString(R.string.fin_applet_fdbk_report_combine_pic_no_need)
            }
        }

        navigationBar.setTitle(getString(titleId))
        // Three columns, so four items wrap onto a second row.
        imageRecyclerView.layoutManager = GridLayoutManager(this, 3)
        // The first lambda handles taps: an image opens the preview and the add tile opens the
        // picker. The second lambda removes an image.
        adapter.register(FeedbackQuestionImg::class.java, FeedbackImgAdapter(this, {
            if (it.isImg) {
                openImagePreview(it)
            } else {
                chooseImage()
            }
        }, {
            if (it.isImg) {
                selectedImages.remove(it)
                // Going from four images to three brings the add tile back at the end. Deleting
                // one of four images leaves size 3 with no tile, so the tile is appended. In every
                // other case the tile is already there.
                if (selectedImages.size == 3 && !selectedImages.contains(addButtonItem)) {
                    selectedImages.add(addButtonItem)
                }
                adapter.notifyDataSetChanged()
                updateImageCount()
            }
        }))
        adapter.setItems(selectedImages)
        imageRecyclerView.adapter = adapter
    }

    private fun readIntentExtras() {
        // Missing extras become empty strings.
        questionType = intent.getStringExtra("QUESTION_TYPE").orEmpty()
        subTypeKey = intent.getStringExtra("QUESTION_SUB_TYPE_KEY").orEmpty()
        // Every type except proSuggestion needs QUESTION_SUB_TYPE_KEY to name a
        // FeedbackQuestionType constant. Otherwise valueOf throws IllegalArgumentException, and an
        // empty key throws too.
        if (questionType != "proSuggestion") {
            subType = FeedbackQuestionType.valueOf(subTypeKey)
        }
        feedbackBridge = ImageChooseBridge(this, getFinContextNonNull(), appConfig)
    }

    private fun getFinContextNonNull(): FinContext {
        return finContextOrNull ?: throw NullPointerException()
    }

    /**
     * The callback is given maxImageCount as the limit. When the picker reports over, the limit
     * toast is shown. Otherwise a per-file size toast appears if any file is flagged isOver.
     */
    private val uploadCallback = object : ChooseImageCallback(this, maxImageCount) {
        override fun notifySuccess(files: List<ImageChooseFile>, over: Boolean) {
            if (over) {
                showToast(getString(R.string.fin_applet_fdbk_report_img_choose_limit))
            }

            if (!over) {
                if (files.any { it.isOver }) {
                    showToast(getString(R.string.fin_applet_fdbk_report_four_most_one_10mb))
                }
            }

            // Files flagged isOver are dropped. The rest upload in order starting at index 0, with
            // no completion callback.
            val uploadFiles = files
                .filter { !it.isOver }
                .map { it.file }
            // Nothing is left to upload, so no loading dialog is shown.
            if (uploadFiles.isEmpty()) return

            showLoadingDialog(R.string.fin_applet_fdbk_report_img_uploading)
            uploadImage(uploadFiles, 0, null)
        }

        override fun notifyFail(result: JSONObject) {

        }
    }

    /**
     * Counts only entries whose isImg is true, which leaves out the add tile. For example, [img,
     * img, tile] gives 2.
     */
    internal fun countSelectedImages(): Int {
        return selectedImages.fold(0) { acc, questionImg ->
            if (questionImg.isImg) acc + 1 else acc
        }
    }

    private fun updateImageCount() {
        // Shown as, for example, "2/4".
        imageCount.text = countSelectedImages().toString() + "/" + maxImageCount
    }

    internal fun isLogUploadChecked(): Boolean {
        // Returns false when logging is unavailable, even if the hidden checkbox is checked.
        return isLogEnabled() && logCheck.isChecked
    }

    private fun isLogEnabled(): Boolean {
        return FLog.isEnableLog && !FLog.getLogFiles(appId).isNullOrEmpty()
    }

    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun showLoadingDialog(messageID: Int) {
        dismissLoadingDialog()
        // Only one dialog exists at a time, because any earlier one is dismissed first.
        loadingDialog = LoadingDialog(this, appConfig).setMessage(messageID)
        loadingDialog?.show()
    }

    /**
     * Handles the result for files[index] in the upload chain. callback, when present, hears about
     * success after the last file or about the first failure.
     */
    private class ImageUploadCallback(val activity: FeedBackSubmitActivity, val index: Int, val files: List<File>, val callback: FinCallback<String>?, val file: File): FinSimpleCallback<UploadResponse>() {
        override fun onSuccess(result: UploadResponse) {
            activity.runOnUiThread(object: Runnable {
                override fun run() {
                    // The dialog closes and callback fires only after the last file, for example
                    // index 2 of 3 files.
                    if (index == files.size - 1) {
                        activity.dismissLoadingDialog()
                        callback?.onSuccess("OK")
                    }

                    // Inserts the new image just before the add tile. With [img, tile] the size is
                    // 2, so it goes in at index 1. With three images plus the tile the size is 4,
                    // which equals maxImageCount, so the tile is removed and the image takes index
                    // 3.
                    var lastIndex = activity.selectedImages.size
                    if (lastIndex == activity.maxImageCount) {
                        activity.selectedImages.removeAt(lastIndex - 1)
                    }
                    activity.selectedImages.add(lastIndex - 1, FeedbackQuestionImg(file.absolutePath, result.id, true))
                    activity.adapter.notifyDataSetChanged()
                    activity.updateImageCount()

                    // The next upload starts only after this one succeeds, so files go up one at a
                    // time and in order.
                    if (files.size > index + 1) {
                        activity.uploadImage(files, index + 1, callback)
                    }
                }
            })
        }

        /**
         * A failure ends the chain. Later files are not uploaded, and images that already
         * succeeded stay in the grid.
         */
        override fun onError(code: Int, msg: String) {
            FLog.e("FeedBackSubmitActivity", "upload image failed, code: $code msg: $msg")
            activity.runOnUiThread(object: Runnable {
                override fun run() {
                    activity.dismissLoadingDialog()
                    // Reports the failing file's index as the error code, with an empty message.
                    callback?.onError(index, "")
                    activity.showToast(activity.getString(R.string.fin_applet_fdbk_report_upload_img_fail))
                }
            })
        }

    }

    /**
     * An empty list or an index past the end does nothing, and that is how the chain stops.
     */
    private fun uploadImage(files: List<File>, index: Int, callback: FinCallback<String>?) {
        if (files.isEmpty() || index >= files.size) {
            return
        }

        val file = files[index]
        NetDiskManager.instance.compatUploadFile(
                this,
                getFinContextNonNull().finAppInfo.finStoreConfig,
                file,
                ImageUploadCallback(this, index, files, callback, file)
        )
    }

    internal fun submitFeedback(screenshot: String?) {
        // The contact text is encrypted before it goes into the request.
        val contact = encrypt(contactEdit.text.toString(), "CONTACT_ENCRYPTION_KEY_PLACEHOLDER")
        // Only uploaded images with a non-empty server id are sent, joined by commas. Ids "a" and
        // "b" give "a,b", and no images give an empty string.
        val report = FeedbackReq(
                questionType,
                subType?.value.orEmpty(),
                contentEdit.text.toString(),
                selectedImages.mapNotNull {
                    if (it.isImg && it.id.isNotEmpty()) {
                        it
                    } else {
                        null
                    }
                }.joinToString(separator = ",", transform = ItemNameMapper.Companion::getItemName),
                appId,
                getFinContextNonNull().finAppInfo.appTitle,
                DeviceManager(this).getDeviceId(),
                getFinContextNonNull().finAppInfo.appVersion,
                "2.50.1",
                getAndroidSystemVersion(),
                Build.BRAND,
                Build.MODEL,
                contact,
                screenshot.orEmpty()
        )

        // On success, the success screen opens and every feedback activity is finished. On
        // failure, a toast is shown and isSubmitting is cleared so submit can be tried again. Both
        // run on the UI thread.
        NetDiskManager.instance.submitFeedback(
                getFinContextNonNull().finAppInfo.finStoreConfig, report,
                {
                    runOnUiThread {
                        startFeedBackSubmitSuccessActivity(
                                appId,
                                questionType
                        )
                        FeedBackBaseActivity.finishAll()
                    }
                },
                {
                    runOnUiThread {
                        showToast(getString(R.string.fin_applet_service_exception_message))
                        isSubmitting = false
                    }
                })
    }

    private fun openImagePreview(item: FeedbackQuestionImg) {
        // Holds only images. Because the add tile is always last, an image has the same index in
        // selectedImages and here, for example 1 for the second image.
        val imgData = selectedImages.filter {
            it.isImg
        }.map {
            MediaViewerData(
                    1,
                    it.imgPath,
                    true
            )
        }

        val index = selectedImages.indexOf(item)

        startMediaViewerActivity(
                appId,
                ArrayList(imgData),
                index,
                storeDirProvider.dirForWrite.absolutePath
        )
    }

    /**
     * Submits with an empty screenshot value when param is null.
     */
    internal fun submitFeedbackDefault(param: String? = null) {
        submitFeedback(param ?: "")
    }

    internal fun uploadLogFile(callback: FinCallback<String>) {
        // On a background task, zips this app's current logs into a file in the app's external
        // files directory, named log- followed by today's yyyy-MM-dd date.
        uploadTask = async {
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            val file = File(getExternalFilesDir(null), "log-$dateStr.zip")
            // A file left from earlier the same day is deleted and created again, so the zip
            // starts from an empty file.
            if (!file.exists()) {
                file.createNewFile()
            } else {
                file.delete()
                file.createNewFile()
            }

            // The task's result is the file only if zipping reports success, and null otherwise.
            file.takeIf {
                FLog.zipCurrentAppLogFile(appId, file)
            }
        }.onSuccess {
            // Every path ends in callback.onSuccess: with the uploaded id, or with an empty string
            // when zipping fails, the upload fails or the task errors. The submission therefore
            // always goes ahead.
            if (it == null) {
                callback.onSuccess("")
            } else {
                NetDiskManager.instance.compatUploadFile(
                        this,
                        getFinContextNonNull().finAppInfo.finStoreConfig,
                        it,
                        object : FinSimpleCallback<UploadResponse>() {
                            override fun onSuccess(result: UploadResponse) {
                                // The zip is deleted after the upload, whether it succeeded or
                                // failed.
                                it.delete()
                                runOnUiThread {
                                    callback.onSuccess(result.id)
                                }
                            }

                            override fun onError(code: Int, msg: String) {
                                FLog.e("FeedBackSubmitActivity", "upload file failed, code: $code msg: $msg")
                                it.delete()
                                runOnUiThread {
                                    callback.onSuccess("")
                                }
                            }
                        })
            }
        }.onError {
            callback.onSuccess("")
        }.onFinally {
            // Set back to null so onDestroy no longer cancels a finished task.
            uploadTask = null
        }.execute()
    }

    internal fun showToast(text: String, gravity: Int = Gravity.CENTER) {
        // A long-duration toast with a custom view, centred unless another gravity is passed.
        val toast = Toast(this)
        val inflate = LayoutInflater.from(this).inflate(R.layout.fin_applet_feedback_toast_view, null)
        val textView = inflate.findViewById<TextView>(R.id.toast_text)
        textView.text = text
        toast.view = inflate
        toast.setGravity(gravity, 0, 0)
        toast.duration = Toast.LENGTH_LONG
        toast.show()
    }

}
