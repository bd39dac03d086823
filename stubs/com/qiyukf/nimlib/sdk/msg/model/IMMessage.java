// Stands in for the qiyukf/NIM SDK's com.qiyukf.nimlib.sdk.msg.model.IMMessage (not served).
package com.qiyukf.nimlib.sdk.msg.model;

public interface IMMessage {
}
