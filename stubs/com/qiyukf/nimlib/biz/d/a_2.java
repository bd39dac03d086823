// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.biz.d.a_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.biz.d;

public class a_2 {
}
