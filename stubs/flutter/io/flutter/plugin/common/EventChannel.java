// Stand-in for the Flutter engine's Android embedding (the engine is a host and is not served here).
// Dart starts and ends a stream with "listen" / "cancel" method calls on the channel; each event
// goes to Dart as a one-element list, an error as [code, message, details], the end as null.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Arrays;

/** A stream of events to Dart over a named channel of a BinaryMessenger. */
public final class EventChannel {
  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }

  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(@Nullable StreamHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    EventSink sink =
        new EventSink() {
          @Override
          public void success(Object event) {
            messenger.send(name, Arrays.asList(event), null);
          }

          @Override
          public void error(String code, String message, Object details) {
            messenger.send(name, Arrays.asList(code, message, details), null);
          }

          @Override
          public void endOfStream() {
            messenger.send(name, null, null);
          }
        };
    new MethodChannel(messenger, name)
        .setMethodCallHandler(
            (call, result) -> {
              if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, sink);
                result.success(null);
              } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                result.success(null);
              } else {
                result.notImplemented();
              }
            });
  }
}
