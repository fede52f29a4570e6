// Stands in for io.flutter.embedding.engine.dart.DartExecutor (the Flutter embedding, which is not served).
// There is no Dart here: two in-process messengers are wired to each other, the platform's
// (getBinaryMessenger) and the one the Dart side would hold (getDartMessenger, used by whoever plays Dart).
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final Side platform = new Side();
    private final Side dart = new Side();

    public DartExecutor() {
        platform.other = dart;
        dart.other = platform;
    }

    public BinaryMessenger getBinaryMessenger() {
        return platform;
    }

    public BinaryMessenger getDartMessenger() {
        return dart;
    }

    private static class Side implements BinaryMessenger {
        private final Map<String, MessageHandler> handlers = new HashMap<>();
        private Side other;

        @Override
        public void setMessageHandler(String channel, MessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }

        @Override
        public void send(String channel, Object message, Reply callback) {
            Reply reply = callback != null ? callback : r -> { };
            MessageHandler handler = other.handlers.get(channel);
            if (handler == null) {
                // Nobody listens on that channel: an empty reply, as the engine gives.
                reply.reply(null);
            } else {
                handler.onMessage(message, reply);
            }
        }
    }
}
