// Stands in for Glide's obfuscated com.bumptech.glide.d_2 (not served), written from its caller: a plain stand-in that does nothing.
package com.bumptech.glide;

public class d_2 {
    public static void a() {
    }
}
