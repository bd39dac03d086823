// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.i.c.b_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.i.c;

public class b_2 {
}
