// Stand-in for the Flutter engine's Android embedding (the engine is a host and is not served here).
// Messages pass in-process as Java objects, on the sender's thread.
package io.flutter.embedding.engine.dart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform side's messenger. getDartSide() is the messenger that Dart code holds: what one
 * side sends reaches the handler that the other side set for the channel.
 */
public class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
  private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
  private final BinaryMessenger dartSide =
      new BinaryMessenger() {
        @Override
        public void send(String channel, Object message, BinaryReply callback) {
          deliver(platformHandlers, channel, message, callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
          put(dartHandlers, channel, handler);
        }
      };

  @NonNull
  public BinaryMessenger getDartSide() {
    return dartSide;
  }

  @Override
  public void send(@NonNull String channel, @Nullable Object message, @Nullable BinaryReply callback) {
    deliver(dartHandlers, channel, message, callback);
  }

  @Override
  public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
    put(platformHandlers, channel, handler);
  }

  private static void put(
      Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Without a handler on the other side, the reply is null, as the engine answers. */
  private static void deliver(
      Map<String, BinaryMessageHandler> handlers,
      String channel,
      Object message,
      BinaryReply callback) {
    BinaryReply reply = callback != null ? callback : r -> {};
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.reply(null);
    } else {
      handler.onMessage(message, reply);
    }
  }
}
