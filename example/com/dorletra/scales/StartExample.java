/*
 * Runs a Robolectric test that sets MainActivity up through its whole lifecycle, then acts as the
 * Dart side of its channels. It takes the messenger returned by getDartSide on the activity's
 * engine and sends six method calls over the three channels the activity registers. It prints each
 * reply, whether success, error or not implemented, and show renders arrays nested in maps and
 * lists by their contents.
 */
package com.dorletra.scales;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android (Robolectric) launches MainActivity, which makes the Flutter engine stand-in
 * and registers the channels; this class then plays the Dart side and prints each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  /**
   * Set in start before the first call; call builds a new MethodChannel on it each time, so it
   * must not be used before then.
   */
  private BinaryMessenger dart;

  private void call(String channel, String method, Object arguments) {
    new MethodChannel(dart, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        System.out.println(channel + " " + method + " -> " + show(result));
      }

      @Override
      public void error(String code, String message, Object details) {
        System.out.println(channel + " " + method + " -> error " + code + ": " + message);
      }

      @Override
      public void notImplemented() {
        System.out.println(channel + " " + method + " -> not implemented");
      }
    });
    // Idling the main looper runs everything queued on it, so work and replies posted there finish
    // before call returns and the printed lines come out in call order.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Arrays by their elements, also inside maps and lists. */
  private static String show(Object value) {
    if (value instanceof java.util.Map) {
      return ((java.util.Map<?, ?>) value).entrySet().stream()
          .map(e -> e.getKey() + "=" + show(e.getValue()))
          .collect(java.util.stream.Collectors.joining(", ", "{", "}"));
    }
    if (value instanceof java.util.List) {
      return ((java.util.List<?>) value).stream().map(StartExample::show)
          .collect(java.util.stream.Collectors.joining(", ", "[", "]"));
    }
    // Wrapping the value in a one-element array lets deepToString print any array by its contents,
    // for example a byte[] {1, 2} as [[1, 2]]. Cutting off the outer brackets leaves [1, 2], and
    // null comes out as null.
    String s = java.util.Arrays.deepToString(new Object[] {value});
    return s.substring(1, s.length() - 1);
  }

  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = activity.getFlutterEngine().getDartExecutor().getDartSide();
    call("hprt_usb_core", "getPlatformVersion", null);
    call("hprt_usb_core", "listDevices", null);
    call("hprt_usb_core", "connectById", java.util.Map.of("id", "42"));
    call("ai_channel", "init", "target");
    // 96 bytes is the NV21 size of an 8 by 8 frame: a 64-byte Y plane plus 32 bytes of interleaved
    // chroma, half the Y plane.
    call("ai_channel", "AIResultNV21", java.util.Map.of("buffer", new byte[96], "width", 8, "height", 8));
    call("plugins.flutter.io/camera_android", "availableCameras", null);
  }
}
