/*
 * Sends per-camera events to Dart as method calls on a channel whose name ends in the numeric
 * camera id. Each event carries a map of arguments, or null for closing. Every send is queued on
 * the given handler, so the channel call runs on that handler's thread rather than the caller's.
 */
package io.flutter.plugins.camera;

import android.os.Handler;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.camera.features.autofocus.FocusMode;
import io.flutter.plugins.camera.features.exposurelock.ExposureMode;
import java.util.HashMap;
import java.util.Map;

/** Sends one camera's events to Dart on plugins.flutter.io/camera_android/camera<id>. */
final class DartMessenger {
  private final MethodChannel channel;
  private final Handler handler;

  DartMessenger(BinaryMessenger messenger, long cameraId, Handler handler) {
    this.channel = new MethodChannel(messenger, "plugins.flutter.io/camera_android/camera" + cameraId);
    this.handler = handler;
  }

  void sendCameraInitializedEvent(
      int previewWidth,
      int previewHeight,
      ExposureMode exposureMode,
      FocusMode focusMode,
      boolean exposurePointSupported,
      boolean focusPointSupported) {
    Map<String, Object> args = new HashMap<>();
    // Preview dimensions go over as doubles, not ints, so Dart receives floating-point values,
    // e.g. 1280.0.
    args.put("previewWidth", (double) previewWidth);
    args.put("previewHeight", (double) previewHeight);
    // Enum values go over as their constant names, so ExposureMode.auto becomes "auto".
    args.put("exposureMode", exposureMode.toString());
    args.put("focusMode", focusMode.toString());
    args.put("exposurePointSupported", exposurePointSupported);
    args.put("focusPointSupported", focusPointSupported);
    send("initialized", args);
  }

  void sendCameraErrorEvent(String description) {
    Map<String, Object> args = new HashMap<>();
    args.put("description", description);
    send("error", args);
  }

  void sendCameraClosingEvent() {
    send("camera_closing", null);
  }

  private void send(String method, Object args) {
    handler.post(() -> channel.invokeMethod(method, args));
  }
}
