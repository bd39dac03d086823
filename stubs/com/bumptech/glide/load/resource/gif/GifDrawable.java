// Stands in for Glide's com.bumptech.glide.load.resource.gif.GifDrawable (not served): a GIF, kept as its encoded bytes.
package com.bumptech.glide.load.resource.gif;

import java.nio.ByteBuffer;

public class GifDrawable {
    private final ByteBuffer buffer;

    public GifDrawable(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer getBuffer() {
        return buffer.asReadOnlyBuffer();
    }
}
