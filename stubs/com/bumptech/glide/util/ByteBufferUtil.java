// Stands in for Glide's com.bumptech.glide.util.ByteBufferUtil (not served): writes a buffer's bytes to a file.
package com.bumptech.glide.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class ByteBufferUtil {
    public static void toFile(ByteBuffer buffer, File file) throws IOException {
        buffer.position(0);
        try (FileChannel channel = new FileOutputStream(file).getChannel()) {
            channel.write(buffer);
        } finally {
            buffer.position(0);
        }
    }
}
