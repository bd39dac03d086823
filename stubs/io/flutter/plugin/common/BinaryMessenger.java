// Stands in for Flutter's io.flutter.plugin.common.BinaryMessenger (not served): sends byte messages on named channels and routes them to the handler set for a channel.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    default void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
