// Stand-in for the X5 web engine (com.tencent.smtt, not served): a value callback, the platform one.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
