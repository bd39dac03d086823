// Stands in for Flutter's io.flutter.plugin.common.StringCodec (not served): messages as UTF-8 strings.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class StringCodec {
    public static final StringCodec INSTANCE = new StringCodec();

    public String decodeMessage(ByteBuffer message) {
        if (message == null) return null;
        byte[] bytes = new byte[message.remaining()];
        message.duplicate().get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
