// Stand-in for the X5 web engine (com.tencent.smtt, not served): the X5 core's log (there is no X5 core to log).
package com.tencent.smtt.utils;

public class TbsLog {
    public static void setTbsLogClient(TbsLogClient client) {
    }
}
