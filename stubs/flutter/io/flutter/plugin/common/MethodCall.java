// Stand-in for the Flutter engine's Android embedding (the engine is a host and is not served here).
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Map;

/** A method name with its arguments. */
public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(@NonNull String method, @Nullable Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public <T> T arguments() {
    return (T) arguments;
  }

  /** The value under key when the arguments are a map, else null. */
  @SuppressWarnings("unchecked")
  @Nullable
  public <T> T argument(@NonNull String key) {
    return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
  }
}
