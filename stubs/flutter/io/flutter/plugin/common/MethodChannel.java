// Stand-in for the Flutter engine's Android embedding (the engine is a host and is not served here).
// A reply is a one-element list for success, [code, message, details] for an error, null for
// notImplemented.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Arrays;
import java.util.List;

/** Method calls over a named channel of a BinaryMessenger. */
public class MethodChannel {
  public interface Result {
    void success(@Nullable Object result);

    void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(@NonNull BinaryMessenger messenger, @NonNull String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(@Nullable MethodCallHandler handler) {
    // A RuntimeException from the handler reaches the sender's thread in this stub, whereas
    // Flutter's MethodChannel catches it and replies with an error envelope.
    messenger.setMessageHandler(
        name,
        handler == null
            ? null
            : (message, reply) ->
                handler.onMethodCall(
                    (MethodCall) message,
                    new Result() {
                      @Override
                      public void success(Object result) {
                        reply.reply(Arrays.asList(result));
                      }

                      @Override
                      public void error(String code, String message, Object details) {
                        reply.reply(Arrays.asList(code, message, details));
                      }

                      @Override
                      public void notImplemented() {
                        reply.reply(null);
                      }
                    }));
  }

  public void invokeMethod(@NonNull String method, @Nullable Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(
      @NonNull String method, @Nullable Object arguments, @Nullable Result callback) {
    messenger.send(
        name,
        new MethodCall(method, arguments),
        callback == null
            ? null
            : reply -> {
              List<?> envelope = (List<?>) reply;
              if (envelope == null) {
                callback.notImplemented();
              } else if (envelope.size() == 1) {
                callback.success(envelope.get(0));
              } else {
                callback.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
              }
            });
  }
}
