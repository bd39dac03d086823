// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.biz.d.c.k_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.biz.d.c;

public class k_2 {
}
