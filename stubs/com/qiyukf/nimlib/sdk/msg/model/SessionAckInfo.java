// Stands in for the qiyukf/NIM SDK's com.qiyukf.nimlib.sdk.msg.model.SessionAckInfo (not served).
package com.qiyukf.nimlib.sdk.msg.model;

public class SessionAckInfo {
}
