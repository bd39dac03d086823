// Stands in for the qiyukf SDK's com.qiyukf.unicorn.widget.flowlayout.FlowLayout (not served).
package com.qiyukf.unicorn.widget.flowlayout;

public class FlowLayout {
}
