/*
 * Holds the host's settings as public fields that the host fills in and passes to
 * FinAppClient.init, with a few private fields behind getters and setters. Defaults are set
 * inline: a UIConfig exists from the start, logging is at LEVEL_NONE and the screenshot priority
 * is GLOBAL. UIConfig nests the applet screen options, and its AuthViewConfig carries the
 * authorization dialog's text sizes, colours and four button presets.
 */
package com.syvonix.lib.applet.client;

import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler;
import com.syvonix.xlog.XLogLevel;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host's configuration of the SDK: the stores and SDK key, the user, the host's handler
 * classes, logging and UI options. Passed to the applet process as JSON.
 */
public class FinAppConfig {

    public String sdkKey;
    public String sdkSecret;
    public String apiPrefix;
    public String sdkFingerprint;
    /** Offline key used by the package signature check. */
    public String finkey;
    public List<FinStoreConfig> finStoreConfigs;
    /**
     * transient leaves this handler out of Java serialization and, under Gson's defaults, out of
     * JSON, so a copy rebuilt from JSON has it null.
     */
    public transient IInitConfigVerifyHandler initConfigVerifyHandler;
    public String userId;
    public String memberUserId;
    public String phone;
    public String channel;
    public String productIdentification;
    /** The word the host uses for "applet" in messages. */
    public String appletText;
    public List<String> schemes;
    public Map<String, String> header;
    public Map<String, String> customPlatformHeader;
    public Map<String, Object> apmExtendInfo;
    public Locale locale;
    public String pickerRegionPath;
    public int pageCountLimit;
    public int authDescStrategy;
    public FinAppConfigPriority screenShotPriority = FinAppConfigPriority.GLOBAL;
    public String tbsCoreUrl;
    public String xLogDir;
    /**
     * Logging starts at LEVEL_NONE unless the host raises it.
     */
    public XLogLevel logLevel = XLogLevel.LEVEL_NONE;
    public long logMaxAliveSec;
    /**
     * The handlers below are named by class-name strings rather than held as objects, so unlike
     * initConfigVerifyHandler they stay in the JSON form.
     */
    public String localInterfaceAppletHandlerClass;
    public String offlinePackageFactoryClass;
    public String netWorkRequestHandlerClass;
    public String scopeSettingHandlerClass;
    /** The host's ScopeDialogCustomHandler subclass, shaping the scope dialogs. */
    public String scopeDialogCustomHandlerClass;
    public String appJsonHandlerClass;
    public String appletXComponentHandlerClass;
    /** Class names of the host's live components, by tag ("live-player", "live-pusher"). */
    public Map<String, String> componentClassNames;
    /** Class names of the host's own native views, by view type. */
    public Map<String, String> customNativeViewClasses;
    /**
     * The flags below default to false like any unset Java boolean; FinAppClient.init also passes
     * isDebugMode to StoreManager.init.
     */
    public boolean isDebugMode;
    public boolean isEnableLog;
    public boolean isEnableXLogConsole;
    public boolean isAppletAutoAuthorize;
    public boolean isDisableGetSuperviseInfo;
    public boolean isEnableApmDataCompression;
    public boolean isEnableHoleRender;
    public boolean isFloatMode;
    public boolean isIgnoreWebviewCertAuth;
    public boolean isUseLocalTbsCore;
    private boolean disableTbs;
    /**
     * Starts as an empty UIConfig, so getUiConfig returns null only after setUiConfig(null).
     */
    private UIConfig uiConfig = new UIConfig();

    public boolean isDisableTbs() {
        return disableTbs;
    }

    public void setDisableTbs(boolean disableTbs) {
        this.disableTbs = disableTbs;
    }

    public UIConfig getUiConfig() {
        return uiConfig;
    }

    public void setUiConfig(UIConfig uiConfig) {
        this.uiConfig = uiConfig;
    }

    /** Options of the applet screens. */
    public static class UIConfig {
        public boolean isHideFavoriteMenu;
        public boolean isHideLandscapeStatusBar;
        public boolean isUseNativeLiveComponent;
        /**
         * Has no default: it is null until the host sets one, unlike the nested presets it would
         * carry.
         */
        public AuthViewConfig authViewConfig;

        /** Look of the authorization dialog, in dark and light mode. */
        public static class AuthViewConfig {
            public float appletNameTextSize = 16f;
            public float authorizeTitleTextSize = 17f;
            public float agreementTitleTextSize = 14f;
            public int appletNameDarkColor = 0xFFD1D1D1;
            public int appletNameLightColor = 0xFF222222;
            public int authorizeTitleDarkColor = 0xFFD1D1D1;
            public int authorizeTitleLightColor = 0xFF222222;
            /**
             * Arguments go in constructor order: normal background, normal border, pressed
             * background, pressed border, normal text, pressed text. In every preset here the
             * border matches its background, and the text colour does not change when pressed.
             */
            public AuthButtonConfig rejectButtonDarkConfig =
                    new AuthButtonConfig(0xFF2C2C2C, 0xFF2C2C2C, 0xFF3C3C3C, 0xFF3C3C3C, 0xFFD1D1D1, 0xFFD1D1D1);
            public AuthButtonConfig rejectButtonLightConfig =
                    new AuthButtonConfig(0xFFF2F2F2, 0xFFF2F2F2, 0xFFD8D8D8, 0xFFD8D8D8, 0xFF222222, 0xFF222222);
            public AuthButtonConfig allowButtonDarkConfig =
                    new AuthButtonConfig(0xFF4285F4, 0xFF4285F4, 0xFF3B77DB, 0xFF3B77DB, 0xFFFFFFFF, 0xFFFFFFFF);
            /**
             * The allow button uses the same values in light mode as in dark mode.
             */
            public AuthButtonConfig allowButtonLightConfig =
                    new AuthButtonConfig(0xFF4285F4, 0xFF4285F4, 0xFF3B77DB, 0xFF3B77DB, 0xFFFFFFFF, 0xFFFFFFFF);

            /** Colours of one button; cornerRadius is in dp. */
            public static class AuthButtonConfig {
                /**
                 * Not a constructor argument, so every preset starts at 4 dp and only a later
                 * assignment changes it.
                 */
                public float cornerRadius = 4f;
                public int normalBackgroundColor;
                public int normalBorderColor;
                public int pressedBackgroundColor;
                public int pressedBorderColor;
                public int normalTextColor;
                public int pressedTextColor;

                public AuthButtonConfig(int normalBackgroundColor, int normalBorderColor,
                                        int pressedBackgroundColor, int pressedBorderColor,
                                        int normalTextColor, int pressedTextColor) {
                    this.normalBackgroundColor = normalBackgroundColor;
                    this.normalBorderColor = normalBorderColor;
                    this.pressedBackgroundColor = pressedBackgroundColor;
                    this.pressedBorderColor = pressedBorderColor;
                    this.normalTextColor = normalTextColor;
                    this.pressedTextColor = pressedTextColor;
                }
            }
        }
    }
}
