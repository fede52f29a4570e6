// Stands in for io.flutter.plugin.common.BinaryMessenger (the Flutter embedding, which is not served).
// The real one carries encoded bytes between Dart and the platform; here both sides are in-process, so a
// message is the Java object itself, routed by channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, Object message, Reply callback);

    void setMessageHandler(String channel, MessageHandler handler);

    interface MessageHandler {
        void onMessage(Object message, Reply reply);
    }

    interface Reply {
        void reply(Object reply);
    }
}
