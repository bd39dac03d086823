// Stands in for the qiyukf/NIM SDK's com.qiyukf.nimlib.sdk.StatusBarNotificationConfig (not served): notification settings.
package com.qiyukf.nimlib.sdk;

public class StatusBarNotificationConfig {
}
