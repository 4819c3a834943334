package com.dorletra.scales;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;

/** Test helper: the Dart side of the engine that MainActivity starts. */
public final class DartSide {
  public final MainActivity activity;
  public final BinaryMessenger messenger;

  public DartSide() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    messenger = activity.getFlutterEngine().getDartExecutor().getDartSide();
  }

  /** One reply to a method call: value on success, code and message on error. */
  public static final class Reply {
    public volatile boolean done;
    public volatile boolean notImplemented;
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    /** Runs the main looper until the reply came, for at most five seconds. */
    public Reply await() {
      long end = System.currentTimeMillis() + 5000;
      while (!done && System.currentTimeMillis() < end) idle();
      return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T value() {
      if (!done || code != null || notImplemented) {
        throw new AssertionError("no success reply: done=" + done + " code=" + code + " " + message);
      }
      return (T) value;
    }
  }

  /** Sends a method call and runs the main looper once; call await() for a later reply. */
  public Reply call(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    new MethodChannel(messenger, channel)
        .invokeMethod(
            method,
            arguments,
            new MethodChannel.Result() {
              @Override
              public void success(Object result) {
                reply.value = result;
                reply.done = true;
              }

              @Override
              public void error(String code, String message, Object details) {
                reply.code = code;
                reply.message = message;
                reply.done = true;
              }

              @Override
              public void notImplemented() {
                reply.notImplemented = true;
                reply.done = true;
              }
            });
    idle();
    return reply;
  }

  /** Listens on an event channel; its events (null for an error or the end) fill the list. */
  public List<Object> listen(String channel) {
    List<Object> events = new CopyOnWriteArrayList<>();
    messenger.setMessageHandler(
        channel,
        (message, reply) -> events.add(message instanceof List && ((List<?>) message).size() == 1
            ? ((List<?>) message).get(0) : null));
    call(channel, "listen", null);
    return events;
  }

  /** Platform-to-Dart method calls on channel, in the order they came. */
  public List<MethodCall> receive(String channel) {
    List<MethodCall> calls = new CopyOnWriteArrayList<>();
    new MethodChannel(messenger, channel).setMethodCallHandler((call, result) -> calls.add(call));
    return calls;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
