// Stands in for the qiyukf/NIM SDK's com.qiyukf.nimlib.sdk.RequestCallback (not served): the answer to an SDK request.
package com.qiyukf.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
