// Stands in for the qiyukf/NIM SDK's com.qiyukf.nimlib.sdk.msg.constant.SessionTypeEnum (not served).
package com.qiyukf.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    P2P, Team
}
