// Stands in for the qiyukf/NIM SDK's com.qiyukf.nimlib.sdk.NotificationFoldStyle (not served).
package com.qiyukf.nimlib.sdk;

public enum NotificationFoldStyle {
    ALL, EXPAND, CONTACT
}
