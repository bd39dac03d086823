// Stand-in for the X5 web engine (com.tencent.smtt, not served): the X5 core's log sink.
package com.tencent.smtt.utils;

import android.content.Context;

public class TbsLogClient {
    public TbsLogClient(Context context) {
    }
}
