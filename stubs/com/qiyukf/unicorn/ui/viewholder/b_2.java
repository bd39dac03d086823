// Stands in for the qiyukf SDK's internal com.qiyukf.unicorn.ui.viewholder.b_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.unicorn.ui.viewholder;

import android.view.View;

import com.qiyukf.unicorn.g.a.d.c_2;
import com.qiyukf.unicorn.widget.flowlayout.FlowLayout;

public class b_2 {
    public static boolean f(b_2 holder, c_2.a_2 item, View view, int position, FlowLayout parent) {
        return false;
    }
}
