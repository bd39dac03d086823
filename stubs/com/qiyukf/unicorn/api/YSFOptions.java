// Stands in for the qiyukf SDK's com.qiyukf.unicorn.api.YSFOptions (not served): the SDK options given at init.
package com.qiyukf.unicorn.api;

import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;

public class YSFOptions {
    public StatusBarNotificationConfig statusBarNotificationConfig;
}
