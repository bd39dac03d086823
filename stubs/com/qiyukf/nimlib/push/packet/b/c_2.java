// Stands in for the qiyukf SDK's internal com.qiyukf.nimlib.push.packet.b.c_2 (not served), written from its callers: a plain stand-in that does nothing.
package com.qiyukf.nimlib.push.packet.b;

public class c_2 {
}
