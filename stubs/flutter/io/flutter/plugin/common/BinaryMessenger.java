// Stand-in for the Flutter engine's Android embedding (the engine is a host and is not served here).
// Messages pass in-process as Java objects, with no codec.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Carries messages between the platform side and the Dart side of one engine. */
public interface BinaryMessenger {
  interface BinaryMessageHandler {
    void onMessage(@Nullable Object message, @NonNull BinaryReply reply);
  }

  interface BinaryReply {
    void reply(@Nullable Object reply);
  }

  /** Sends a message to the other side's handler for channel; callback gets its reply. */
  void send(@NonNull String channel, @Nullable Object message, @Nullable BinaryReply callback);

  /** Handles the messages that the other side sends on channel; null removes the handler. */
  void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler);
}
