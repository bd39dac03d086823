/*
 * Shows a bottom-anchored dialog that asks the user to authorize subscription-message templates
 * and reports the outcome through AppletSubscribeDialogCallback. On create, handleTemplateList
 * splits the incoming templates into those that get a row (at most three are bound to views) and
 * those passed through without one, then rows, colors and the Allow button state are filled in.
 * Tapping a row switches the ViewSwitcher to a channel page whose checkboxes edit that template's
 * channel statuses. The back icon switches back and recomputes that row's summary. Allow or Deny
 * stamps every shown template, hands the full list, filtered ones included, to onComplete, and
 * dismisses.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.externallib.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletNoticeChannelRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletSubscribeDialogCallback
import com.syvonix.lib.applet.modules.ext.DisplayUtils
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo
import com.syvonix.lib.applet.rest.model.TemplateChannelInfo
import com.syvonix.lib.applet.rest.model.TemplateInfo
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.widget.OrientationListenLayout
import com.syvonix.lib.applet.lifecycle.lifecycleRegistry
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.nullToEmpty

/**
 *订阅消息授权弹窗，展示[tmplList]中需要用户授权的模板（最多三个）
 */
internal class AppletSubscribeMessageDialog(
    private val activity: FragmentActivity,
    private val finAppInfo: FinAppInfo,
    private val tmplList: List<TemplateInfo>,
    private val finAppConfig: FinAppConfig,
    private val callback: AppletSubscribeDialogCallback
) : Dialog(activity, R.style.FinCommonDialogTheme) {

    /**
     * Template whose channel page is open: set by gotoSecondSwitcher and cleared by
     * handleNoticeAuthResult, so it is non-null only while the second page is in use; the adapter
     * callback in onCreate dereferences it with !!.
     */
    private var currentTemplateInfo: TemplateInfo? = null

    /**
     * Read once on first use in onCreate, so a theme switch while the dialog is open does not
     * recolor it.
     */
    private val systemDarkMode by lazy {
        ThemeModeUtil.getCurrentThemeMode(activity) == "dark"
    }

    /**
     * Added to the activity's lifecycle in onStart and removed in onStop, so one instance serves
     * repeated start/stop cycles.
     */
    private val lifecycleObserver by lazy { AppletSubscribeLifecycleObserver(this) }

    /**
     * Classifies each incoming template and fills showTmpList (rows the user sees) and
     * finalTmpAuthList (everything returned to the callback). It must run once, before any row is
     * bound: a second call would append every template again and, since showTmpTitleMap already
     * holds the titles, mark all of them filtered. Example: titles A, A, B with enabled channels
     * give showTmpList = [first A, B] and finalTmpAuthList = [first A, second A as filter, B].
     */
    private fun handleTemplateList() {
        tmplList.forEach { tmplInfo ->
            tmplInfo.updateAuthResult()
            // Checked after updateAuthResult so the forced filter result overrides whatever that
            // call set.
            if (tmplInfo.title.isEmpty() || tmplInfo.messageTemplateId.isEmpty()) {
                //如果模板的title或ID为空,过滤掉,不给提示
                tmplInfo.authResult = "filter"
                finalTmpAuthList.add(tmplInfo)
                return@forEach
            }
            // Templates in this branch keep the authResult left by updateAuthResult and are
            // returned without a row.
            if (tmplInfo.authorizationType == 2
                || tmplInfo.enableStatus == 2
            ) {
                //如果模板被设为“总是允许”或全局总开关被关闭，直接过滤掉，不给提示
                finalTmpAuthList.add(tmplInfo)
            } else {
                // Duplicates are found by title only; the first template with a title wins and
                // later ones are filtered even when their IDs differ.
                if (showTmpTitleMap[tmplInfo.title] != null) {
                    // 如果后端返回多个相同名称的模板, 过滤掉
                    tmplInfo.authResult = "filter"
                    finalTmpAuthList.add(tmplInfo)
                } else {
                    //否则需要提示
                    val showChannels = mutableListOf<String>()
                    val showChannelCode = mutableListOf<String>()
                    // Only channels with status 1 count as enabled; any other status, including 2
                    // written by the channel page, is left out of the tip.
                    tmplInfo.channels.forEach {
                        if (it.channelStatus == 1) {
                            showChannels.add(it.channelName)
                            showChannelCode.add(it.channelCode)
                        }
                    }
                    // Example: enabled channels named X and Y give accept with tip text "X,Y"; no
                    // enabled channel gives reject with the not-receive string.
                    if (showChannels.size > 0) {
                        tmplInfo.authResult = "accept"
                        tmplInfo.authTipText = showChannels.joinToString(",")
                    } else {
                        tmplInfo.authResult = "reject"
                        tmplInfo.authTipText = context.getString(R.string.fat_message_not_receive)
                    }
                    // Recording the title here is what makes the duplicate check above fire for
                    // later templates with the same title.
                    showTmpTitleMap[tmplInfo.title] = tmplInfo.messageTemplateId

                    showTmpList.add(tmplInfo)
                    finalTmpAuthList.add(tmplInfo)
                }
            }
        }
    }
    //title: templateId涉及到的三处地方
    private val showTmpTitleMap = LinkedHashMap<String, String>()
    /**
     * Templates that get a row, in input order; only indexes 0 to 2 are bound to views, but allow
     * and deny update every entry. Like showTmpTitleMap above, it is initialized at construction,
     * so it is ready when onCreate calls handleTemplateList.
     */
    private val showTmpList = arrayListOf<TemplateInfo>()
    /**
     * Every input template, shown or filtered, in input order; this is the list handed to the
     * callback, and its shown entries are the same objects as in showTmpList.
     */
    private val finalTmpAuthList = arrayListOf<TemplateInfo>()

    /**
     * Created in onCreate; gotoSecondSwitcher and its updateItems call rely on onCreate having run
     * first.
     */
    private lateinit var channelRVAdapter: AppletNoticeChannelRVAdapter
    /**
     * Rebuilt from the selected template's channels each time a row is opened; entries are new
     * TemplateChannelAuthInfo objects, so checkbox changes reach the template only through the
     * adapter callback in onCreate.
     */
    private val channelItems = arrayListOf<TemplateChannelAuthInfo>()

    /**
     * Guards both switch directions so a tap during a transition is ignored. This class only ever
     * sets it to true; it is internal, so code outside the class can clear it.
     */
    internal var isInAnimation = false
    private val animationDuration = 300L

    private val animationInterpolator by lazy { AccelerateDecelerateInterpolator() }

    /**
     * Both X offsets are 0, so the template page returning from the left does not move during its
     * 300 ms; it carries no listener.
     */
    private val inAnimationFromLeft by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, //f=from
            Animation.RELATIVE_TO_SELF, 0.0f,  //t:=to
            Animation.ABSOLUTE, 0.0f, //f
            Animation.ABSOLUTE, 0.0f //t
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
        }
    }

    /**
     * Slides the channel page out by its own full width to the right; its listener is given this
     * dialog.
     */
    private val outAnimationToRight by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, //f=from
            Animation.RELATIVE_TO_SELF, 1.0f,  //t:=to
            Animation.ABSOLUTE, 0.0f, //f
            Animation.ABSOLUTE, 0.0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
            setAnimationListener(OutAnimationToRightListener(this@AppletSubscribeMessageDialog))
        }
    }

    /**
     * Slides the channel page in from one full width to the right to its resting place; its
     * listener is given this dialog.
     */
    private val inAnimationFromRight by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 1.0f,  //f=from
            Animation.RELATIVE_TO_SELF, 0.0f, //t:=to
            Animation.ABSOLUTE, 0.0f,//f
            Animation.ABSOLUTE, 0.0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
            setAnimationListener(InAnimationFromRightListener(this@AppletSubscribeMessageDialog))
        }
    }

    /**
     * Like inAnimationFromLeft, both X offsets are 0, so the outgoing template page stays put
     * while the channel page slides in over it.
     */
    private val outAnimationToLeft by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0.0f,  // Start
            Animation.RELATIVE_TO_SELF,
            0.0f, // End
            Animation.ABSOLUTE,
            0.0f, // Start
            Animation.ABSOLUTE,
            0.0f
        ) // End
            .apply {
                interpolator = animationInterpolator
                duration = animationDuration
            }
    }

    /**
     * Falls back to a default AuthViewConfig when uiConfig or its authViewConfig is null, so the
     * styling code below never reads a null config.
     */
    private val authViewConfig by lazy {
        finAppConfig.uiConfig?.authViewConfig ?: FinAppConfig.UIConfig.AuthViewConfig()
    }

    /**
     * Order matters: handleTemplateList must fill showTmpList before row visibility, click
     * listeners and texts are set, and channelRVAdapter must exist before any row can be tapped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.fin_applet_subscribe_message_dialog)

        // With both off, back presses and outside taps do not close the dialog; in this class only
        // allow and deny call dismiss.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener { orientation ->
            onOrientationChanged(orientation)
        }
        handleTemplateList()

        val rvNotificationPermissions = findViewById<RecyclerView>(R.id.rvNotificationPermissions)
        rvNotificationPermissions.layoutManager = LinearLayoutManager(context)
        // Maps a checkbox to channelStatus 1 when checked and 2 when unchecked on the template
        // channel with the same channelCode; if codes repeat, every match changes.
        channelRVAdapter = AppletNoticeChannelRVAdapter(channelItems) { item, isChecked ->
            currentTemplateInfo!!.channels.forEach {
                if (it.channelCode == item.channelCode) {
                    it.channelStatus =
                        if (isChecked) 1 else 2
                }
            }
        }
        rvNotificationPermissions.adapter = channelRVAdapter

        // Template titles use the agreement text size, while their colors below come from the
        // authorize-title colors.
        findViewById<TextView>(R.id.finTvTitle).setTextSize(authViewConfig.appletNameTextSize)
        findViewById<TextView>(R.id.finTvApply).setTextSize(authViewConfig.appletNameTextSize)
        findViewById<TextView>(R.id.finTvSubTitle).setTextSize(authViewConfig.authorizeTitleTextSize)
        findViewById<TextView>(R.id.finTvTemplateTitle1).setTextSize(authViewConfig.agreementTitleTextSize)
        findViewById<TextView>(R.id.finTvTemplateTitle2).setTextSize(authViewConfig.agreementTitleTextSize)
        findViewById<TextView>(R.id.finTvTemplateTitle3).setTextSize(authViewConfig.agreementTitleTextSize)

        if (systemDarkMode) {
            findViewById<TextView>(R.id.finTvTitle)
                .setTextColor(authViewConfig.appletNameDarkColor)
            findViewById<TextView>(R.id.finTvApply)
                .setTextColor(authViewConfig.appletNameDarkColor)
            findViewById<TextView>(R.id.finTvSubTitle)
                .setTextColor(authViewConfig.authorizeTitleDarkColor)
            findViewById<TextView>(R.id.finTvTemplateTitle1)
                .setTextColor(authViewConfig.authorizeTitleDarkColor)
            findViewById<TextView>(R.id.finTvTemplateTitle2)
                .setTextColor(authViewConfig.authorizeTitleDarkColor)
            findViewById<TextView>(R.id.finTvTemplateTitle3)
                .setTextColor(authViewConfig.authorizeTitleDarkColor)

            val denyButtonDarkConfig = authViewConfig.rejectButtonDarkConfig
            // Deny gets no disabled-state drawable; Allow passes true because it is the only
            // button whose enabled flag this class changes.
            findViewById<Button>(R.id.finBtnDeny).apply {
                setTextColor(getButtonTextColor(denyButtonDarkConfig))
                background = getButtonBackground(denyButtonDarkConfig)
            }

            val allowButtonDarkConfig = authViewConfig.allowButtonDarkConfig
            findViewById<Button>(R.id.finBtnAllow).apply {
                setTextColor(getButtonTextColor(allowButtonDarkConfig))
                background = getButtonBackground(allowButtonDarkConfig, true)
            }
        } else {
            findViewById<TextView>(R.id.finTvTitle)
                .setTextColor(authViewConfig.appletNameLightColor)
            findViewById<TextView>(R.id.finTvApply)
                .setTextColor(authViewConfig.appletNameLightColor)
            findViewById<TextView>(R.id.finTvSubTitle)
                .setTextColor(authViewConfig.authorizeTitleLightColor)
            val authorizeTitleLightColor = authViewConfig.authorizeTitleLightColor
            findViewById<TextView>(R.id.finTvTemplateTitle1)
                .setTextColor(authorizeTitleLightColor)
            findViewById<TextView>(R.id.finTvTemplateTitle2)
                .setTextColor(authorizeTitleLightColor)
            findViewById<TextView>(R.id.finTvTemplateTitle3)
                .setTextColor(authorizeTitleLightColor)

            val denyButtonLightConfig = authViewConfig.rejectButtonLightConfig
            findViewById<Button>(R.id.finBtnDeny).apply {
                setTextColor(getButtonTextColor(denyButtonLightConfig))
                background = getButtonBackground(denyButtonLightConfig)
            }

            val allowButtonLightConfig = authViewConfig.allowButtonLightConfig
            findViewById<Button>(R.id.finBtnAllow).apply {
                setTextColor(getButtonTextColor(allowButtonLightConfig))
                background = getButtonBackground(allowButtonLightConfig, true)
            }
        }

        //设置Title
        context.loadImage(findViewById<RoundedImageView>(R.id.finIvAvatar), finAppInfo.appAvatar)
        // An empty title is run through orDefault with a fallback string; a non-empty title is
        // shown as is.
        val appTitle = finAppInfo.appTitle.nullToEmpty()
        if (appTitle.isEmpty()) {
             findViewById<TextView>(R.id.finTvTitle).text =  appTitle.orDefault("小程序")
        } else {
            findViewById<TextView>(R.id.finTvTitle).text = appTitle
        }

        findViewById<TextView>(R.id.finTvSubTitle).text =
            context.getString(R.string.fat_message_send_methods)

        // Row 1 is never hidden, even with zero shown templates. Example: two shown templates hide
        // only row 3 and its divider; one or none hide rows 2 and 3 with their dividers.
        if (showTmpList.size < 2) {
            findViewById<RelativeLayout>(R.id.finRlTemplate2).visibility = View.GONE
            findViewById<View>(R.id.finBottomLine2).visibility = View.GONE

            findViewById<RelativeLayout>(R.id.finRlTemplate3).visibility = View.GONE
            findViewById<View>(R.id.finBottomLine3).visibility = View.GONE

        } else if (showTmpList.size < 3) {
            findViewById<RelativeLayout>(R.id.finRlTemplate3).visibility = View.GONE
            findViewById<View>(R.id.finBottomLine3).visibility = View.GONE
        }

        // Indexes above 2 get no row, so a fourth shown template has no click target, though allow
        // and deny still set its authorizationType.
        showTmpList.forEachIndexed { index, tmplInfo ->
            if (index > 2) {
                return@forEachIndexed
            }
            when (index) {
                0 -> {
                    findViewById<RelativeLayout>(R.id.finRlTemplate1).setOnClickListener {
                        gotoSecondSwitcher(tmplInfo)
                    }
                }
                1 -> {
                    findViewById<RelativeLayout>(R.id.finRlTemplate2).setOnClickListener {
                        gotoSecondSwitcher(tmplInfo)
                    }
                }
                2 -> {
                    findViewById<RelativeLayout>(R.id.finRlTemplate3).setOnClickListener {
                        gotoSecondSwitcher(tmplInfo)
                    }
                }
            }
        }
        // 设置授权说明文本的最大宽度
        findViewById<TextView>(R.id.finTvDetail1).post {
            // Runs in a posted block so the parent has been laid out and reports a real width
            // rather than 0.
            val width = (findViewById<TextView>(R.id.finTvDetail1).parent as View).width
            // Caps each detail text at a little under half the row width, in pixels: a 1080 px
            // parent gives 1080 / 2 - 30 = 510 px. The 30 is raw pixels, not dp.
            val maxWidth = width / 2 - 30
            findViewById<TextView>(R.id.finTvDetail1).setMaxWidth(maxWidth)
            findViewById<TextView>(R.id.finTvDetail2).setMaxWidth(maxWidth)
            findViewById<TextView>(R.id.finTvDetail3).setMaxWidth(maxWidth)
        }
        // Fills titles and tips for the first three rows and sets the Allow button's enabled state
        // from their results.
        updateViewsAfterUpdateAuth()

        setupAuthViews()

        findViewById<Button>(R.id.finBtnDeny).setOnClickListener {
            deny()
        }
        findViewById<Button>(R.id.finBtnAllow).setOnClickListener {
            allow()
        }

        findViewById<LinearLayout>(R.id.finRlNoticeTypes)
            .setOnClickListener(NoticeTypesClickListener)
    }

    /**
     * Overload for buttons that need no disabled-state drawable.
     */
    private fun getButtonBackground(config: FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig): StateListDrawable {
        return getButtonBackground(config, false)
    }

    /**
     * States are matched in the order added, so disabled (when present) comes first, pressed next,
     * and the empty default state last, since an empty array matches any state. Adding the default
     * earlier would hide the other two.
     */
    private fun getButtonBackground(
        config: FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig,
        isAllowColor: Boolean
    ): StateListDrawable {
        val stateListDrawable = StateListDrawable()

        // Border is 0.5 dp converted to pixels by DisplayUtils; the corner radius converts the
        // config value the same way.
        val borderWidth = DisplayUtils.dp2px(activity, 0.5f)
        val radius = DisplayUtils.dp2px(activity, config.cornerRadius)

        //不可用状态(在默认背景的基础上将背景透明度调整为0.5、边框透明度调整为0.7)
        val uncheckedState = intArrayOf(-android.R.attr.state_enabled)
        // Disabled look: the normal colors with their alpha scaled by 0.5 for the fill and 0.7 for
        // the border.
        if (isAllowColor) {
            val stateUnchecked = GradientDrawable()
            stateUnchecked.shape = GradientDrawable.RECTANGLE
            stateUnchecked.setColor(adjustAlpha(config.normalBackgroundColor, alpha = 0.5f))
            stateUnchecked.setStroke(
                borderWidth,
                adjustAlpha(config.normalBorderColor, alpha = 0.7f)
            )
            stateUnchecked.cornerRadius = radius.toFloat()
            stateListDrawable.addState(uncheckedState, stateUnchecked)
        }

        //按压状态
        val pressedState = intArrayOf(android.R.attr.state_pressed)
        val statePressed = GradientDrawable()
        statePressed.shape = GradientDrawable.RECTANGLE
        statePressed.setColor(config.pressedBackgroundColor)
        statePressed.setStroke(borderWidth, config.pressedBorderColor)
        statePressed.cornerRadius = radius.toFloat()
        stateListDrawable.addState(pressedState, statePressed)

        //默认状态
        val defaultState = intArrayOf()
        val listCornerItem = GradientDrawable()
        listCornerItem.shape = GradientDrawable.RECTANGLE

        listCornerItem.setColor(config.normalBackgroundColor)
        listCornerItem.setStroke(borderWidth, config.normalBorderColor)
        listCornerItem.cornerRadius = radius.toFloat()
        stateListDrawable.addState(defaultState, listCornerItem)
        return stateListDrawable
    }

    /**
     * Scales only the alpha channel and keeps RGB. Example: 0xFF3366CC with alpha 0.5 gives 255 *
     * 0.5 = 127.5, truncated to 127 (0x7F), so 0x7F3366CC; with 0.7 the alpha becomes 178. The cap
     * at 255 covers factors above 1.
     */
    private fun adjustAlpha(color: Int, alpha: Float): Int {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        val adjustAlpha = (Color.alpha(color) * alpha).toInt().coerceAtMost(255)
        return Color.argb(adjustAlpha, red, green, blue)
    }

    /**
     * First matching state wins, so pressed uses pressedTextColor and every other state, disabled
     * included, uses normalTextColor.
     */
    private fun getButtonTextColor(config: FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig): ColorStateList {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(-android.R.attr.state_pressed)
        )
        val color = intArrayOf(config.pressedTextColor, config.normalTextColor)
        return ColorStateList(states, color)
    }

    /**
     * A checked checkbox sets type 2 on every shown template, otherwise type 1; handleTemplateList
     * treats type 2 as a template to pass through without a row. Channel choices from the second
     * page are kept.
     */
    private fun allow() {
        showTmpList.forEach {
            it.authorizationType = if (findViewById<CheckBox>(R.id.finCheckBox).isChecked)
                2
            else
                1
            it.updateAuthResult()
        }

        // Callback runs before dismiss and gets finalTmpAuthList, so filtered templates are
        // reported along with the edited shown ones.
        callback.onComplete(finalTmpAuthList)
        dismiss()
    }


    /**
     * Same as allow except every channel of every shown template is set to status 2 before
     * updateAuthResult runs, so channel choices made on the second page are replaced.
     */
    private fun deny() {
        showTmpList.forEach {
            it.authorizationType = if (findViewById<CheckBox>(R.id.finCheckBox).isChecked)
                2
            else
                1
            //拒绝授权时，本地也记录了用户拒绝发送的渠道
            it.channels.forEach { channel ->
                //该用户拒绝发送所有渠道
                channel.channelStatus = 2
            }
            it.updateAuthResult()
        }
        callback.onComplete(finalTmpAuthList)
        dismiss()
    }

    /**
     * Opens the channel page for one template. The isInAnimation guard drops taps during a running
     * switch; setting currentTemplateInfo first lets the adapter callback and the back handler
     * find the template.
     */
    private fun gotoSecondSwitcher(tmplInfo: TemplateInfo) {
        if (isInAnimation) {
            return
        }
        currentTemplateInfo = tmplInfo

        findViewById<ViewSwitcher>(R.id.finViewSwitcher).setInAnimation(inAnimationFromRight)
        findViewById<ViewSwitcher>(R.id.finViewSwitcher).setOutAnimation(outAnimationToLeft)
        isInAnimation = true
        findViewById<ViewSwitcher>(R.id.finViewSwitcher).showNext()

        //第二个ViewSwitcher
        val simpleTitle = currentTemplateInfo?.title ?: ""
        findViewById<TextView>(R.id.finTvMessageTitle).text =
            context.getString(R.string.fat_message_x_authorization, simpleTitle)

        // Removing the list from itself empties it; the new items mirror the template's channels,
        // with status 1 shown as checked.
        channelItems.removeAll(channelItems)
        tmplInfo.channels.forEach {
            channelItems.add(
                TemplateChannelAuthInfo(
                    templateId = tmplInfo.messageTemplateId,
                    channelName = it.channelName,
                    channelCode = it.channelCode,
                    isChecked = it.channelStatus == 1,
                    updateTime = it.updateTime
                )
            )
        }
        channelRVAdapter.updateItems(channelItems)
    }

    /**
     * Back icon: unless a switch is running, returns to the template page and then folds the
     * channel choices into that row's summary.
     */
    private fun setupAuthViews() {
        findViewById<ImageView>(R.id.finIvBack).setOnClickListener {
            if (isInAnimation) {
                return@setOnClickListener
            }
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).setInAnimation(inAnimationFromLeft)
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).setOutAnimation(outAnimationToRight)
            isInAnimation = true
            findViewById<ViewSwitcher>(R.id.finViewSwitcher).showPrevious()

            handleNoticeAuthResult()
        }
    }

    /**
     * Recomputes accept or reject and the tip text for the template whose page was just left, with
     * the same rule as handleTemplateList. Example: unchecking every channel gives reject, and if
     * every visible row is then reject the Allow button is disabled. Clearing currentTemplateInfo
     * afterwards makes a repeated call do nothing.
     */
    private fun handleNoticeAuthResult() {
        if (currentTemplateInfo == null) return
        val showChannels = mutableListOf<String>()
        val showChannelCode = mutableListOf<String>()

        currentTemplateInfo!!.let { currentInfo ->
            currentInfo.channels.forEach { info ->
                if (info.channelStatus == 1) {
                    showChannels.add(info.channelName)
                    showChannelCode.add(info.channelCode)
                }
            }
            if (showChannels.size > 0) {
                currentInfo.authResult = "accept"
                currentInfo.authTipText = showChannels.joinToString(",")
            } else {
                currentInfo.authResult = "reject"
                currentInfo.authTipText = context.getString(R.string.fat_message_not_receive)
            }
            updateViewsAfterUpdateAuth()
        }
        currentTemplateInfo = null
    }

    /**
     * Only indexes 0 to 2 are checked, because the skip happens before the accept test, so a
     * fourth template's accept does not enable Allow. With an empty showTmpList the button's
     * enabled flag is left unchanged.
     */
    private fun updateViewsAfterUpdateAuth() {
        var anyAllow = false
        showTmpList.forEachIndexed { index, tmplInfo ->
            if (index > 2) {
                return@forEachIndexed
            }
            when (index) {
                0 -> {
                    findViewById<TextView>(R.id.finTvTemplateTitle1).text = tmplInfo.title
                    findViewById<TextView>(R.id.finTvDetail1).text = tmplInfo.authTipText
                }
                1 -> {
                    findViewById<TextView>(R.id.finTvTemplateTitle2).text = tmplInfo.title
                    findViewById<TextView>(R.id.finTvDetail2).text = tmplInfo.authTipText
                }
                2 -> {
                    findViewById<TextView>(R.id.finTvTemplateTitle3).text = tmplInfo.title
                    findViewById<TextView>(R.id.finTvDetail3).text = tmplInfo.authTipText
                }
            }

            // anyAllow only ever turns true and the button is written after each row, so the last
            // write covers all visible rows: accept then reject leaves Allow enabled.
            if ("accept" == tmplInfo.authResult) {
                anyAllow = true
            }
            //如果全部拒绝授权，"允许"按钮按钮变灰
            findViewById<Button>(R.id.finBtnAllow).isEnabled = anyAllow
        }
    }

    /**
     * Landscape gives both buttons a fixed 200 dp width with weight 0; portrait sets width 0 and
     * weight 1 so they split the row equally. Layout params are edited in place, so each change is
     * followed by requestLayout to take effect.
     */
    private fun onOrientationChanged(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window?.fullScreenOnBySystemUiFlags(null, -1)
            (findViewById<Button>(R.id.finBtnDeny).layoutParams as LinearLayout.LayoutParams)
                .apply {
                    weight = 0f
                    width = DisplayUtils.dp2px(context, 200)
                }
            findViewById<Button>(R.id.finBtnDeny).requestLayout()

            (findViewById<Button>(R.id.finBtnAllow).layoutParams as LinearLayout.LayoutParams)
                .apply {
                    weight = 0f
                    width = DisplayUtils.dp2px(context, 200)
                }
            findViewById<Button>(R.id.finBtnAllow).requestLayout()
        } else {
            window?.setStatusBarTransparent(null, -1, false)

            (findViewById<Button>(R.id.finBtnDeny).layoutParams as LinearLayout.LayoutParams)
                .apply {
                    weight = 1f
                    width = 0
                }
            findViewById<Button>(R.id.finBtnDeny).requestLayout()

            (findViewById<Button>(R.id.finBtnAllow).layoutParams as LinearLayout.LayoutParams)
                .apply {
                    weight = 1f
                    width = 0
                }
            findViewById<Button>(R.id.finBtnAllow).requestLayout()

        }
    }

    /**
     * Width is full, height wraps content and the dialog sits at the bottom; done here so it is
     * applied each time the dialog starts.
     */
    override fun onStart() {
        super.onStart()
        activity.lifecycleRegistry.addObserver(lifecycleObserver)
        window?.run {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.BOTTOM)
        }
    }

    /**
     * Pairs with the add in onStart so the activity's lifecycle holds no reference to the observer
     * after the dialog stops.
     */
    override fun onStop() {
        super.onStop()
        activity.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    /**
     * On regaining focus the orientation handling is reapplied for the current configuration,
     * covering rotations that happened while the dialog lacked focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }
}
