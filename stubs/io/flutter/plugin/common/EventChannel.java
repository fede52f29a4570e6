// Stands in for io.flutter.plugin.common.EventChannel (the Flutter embedding, which is not served).
// Dart starts and stops a stream with the method calls "listen" and "cancel" on the channel; each event
// then goes to Dart as a message on the same channel.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, event -> messenger.send(name, event, null));
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
            }
            reply.reply(null);
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
