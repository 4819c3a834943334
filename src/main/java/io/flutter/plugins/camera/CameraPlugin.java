/*
 * Connects Dart's plugins.flutter.io/camera_android channel to one camera backend at a time. The
 * messenger and texture registry come from the engine, while the method and event channels are
 * created once an activity attaches. availableCameras merges the factory backend's list with a
 * temporary UVC backend's list, and remembers the UVC names. create then picks the backend type by
 * the requested name. Every other method needs a backend made by create; without one it fails
 * through backend(). Any exception thrown while handling a call becomes an error reply, so the
 * Dart side always gets an answer for failures raised synchronously.
 */
package io.flutter.plugins.camera;

import android.app.Activity;
import android.hardware.camera2.CameraAccessException;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.camera.features.Point;
import io.flutter.plugins.camera.features.autofocus.FocusMode;
import io.flutter.plugins.camera.features.exposurelock.ExposureMode;
import io.flutter.plugins.camera.features.flash.FlashMode;
import io.flutter.view.TextureRegistry;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The camera plugin: plugins.flutter.io/camera_android calls go to the current backend, a
 * UvcCameraBackend for the USB camera names availableCameras listed, else the factory's.
 */
public final class CameraPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
  private BinaryMessenger messenger;
  private TextureRegistry textures;
  private Activity activity;
  private MethodChannel channel;
  private EventChannel imageStream;
  private CameraBackend backend;
  /**
   * Names are added on every availableCameras call and never removed. A name once listed by the
   * UVC backend stays routed to UvcCameraBackend for the plugin's lifetime.
   */
  private final Set<String> uvcNames = new HashSet<>();

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    messenger = binding.getBinaryMessenger();
    textures = binding.getTextureRegistry();
  }

  /**
   * Nothing is released on engine detach. Channel and backend cleanup happen on activity detach.
   */
  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {}

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
    channel = new MethodChannel(messenger, "plugins.flutter.io/camera_android");
    channel.setMethodCallHandler(this);
    // One event channel is shared by every backend. The backend is handed it when an image stream
    // or a streaming recording starts.
    imageStream = new EventChannel(messenger, "plugins.flutter.io/camera_android/imageStream");
  }

  @Override
  public void onDetachedFromActivity() {
    channel.setMethodCallHandler(null);
    if (backend != null) backend.dispose();
    backend = null;
  }

  /**
   * The IllegalStateException is caught in onMethodCall and replied as error code
   * IllegalStateException.
   */
  private CameraBackend backend() {
    if (backend == null) throw new IllegalStateException("No camera has been created.");
    return backend;
  }

  /**
   * reset true gives a null point, which clears the metering region. Otherwise x and y must both
   * be present as numbers, or the unboxing throws and the call gets an error reply.
   */
  private Point point(MethodCall call) {
    return Boolean.TRUE.equals(call.argument("reset"))
        ? null
        : new Point(call.<Number>argument("x").doubleValue(), call.<Number>argument("y").doubleValue());
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    try {
      switch (call.method) {
        case "availableCameras":
          List<Map<String, Object>> cameras =
              new ArrayList<>(CameraBackendFactory.create(activity, messenger, textures).availableCameras(activity));
          UvcCameraBackend uvc = new UvcCameraBackend(activity, messenger, textures);
          try {
            // Names are recorded as they are listed, so names added before a failure stay in
            // uvcNames even though the call replies with an error.
            for (Map<String, Object> camera : uvc.availableCameras(activity)) {
              uvcNames.add((String) camera.get("name"));
              cameras.add(camera);
            }
          } finally {
            // The temporary UVC backend exists only to list cameras. finally disposes it whether
            // or not listing throws.
            uvc.dispose();
          }
          // Factory cameras come first in the reply, followed by the UVC ones.
          result.success(cameras);
          break;
        case "create":
          String name = call.argument("cameraName");
          // The previous backend is disposed before a new one is made, so at most one camera is
          // open.
          if (backend != null) backend.dispose();
          backend =
              uvcNames.contains(name)
                  ? new UvcCameraBackend(activity, messenger, textures)
                  : CameraBackendFactory.create(activity, messenger, textures);
          long id =
              backend.createCamera(
                  activity, messenger, textures, name, call.argument("resolutionPreset"),
                  Boolean.TRUE.equals(call.argument("enableAudio")));
          result.success(Map.of("cameraId", id));
          break;
        case "initialize":
          // The reply is sent as soon as initialize returns. Any later readiness or failure
          // reaches Dart through the backend's own events.
          backend().initialize(call.argument("imageFormatGroup"));
          result.success(null);
          break;
        case "takePicture":
          // These backend methods are given the result and reply on their own, so nothing is sent
          // here.
          backend().takePicture(result);
          break;
        case "startVideoRecording":
          // When enableStream is true, the event channel is passed along so frames stream during
          // recording. Otherwise the backend gets null.
          backend().startVideoRecording(result, Boolean.TRUE.equals(call.argument("enableStream")) ? imageStream : null);
          break;
        case "stopVideoRecording":
          backend().stopVideoRecording(result);
          break;
        case "pauseVideoRecording":
          backend().pauseVideoRecording(result);
          break;
        case "resumeVideoRecording":
          backend().resumeVideoRecording(result);
          break;
        case "setFlashMode":
          // valueOf needs the exact constant name. An unknown or missing mode throws and turns
          // into an error reply.
          backend().setFlashMode(result, FlashMode.valueOf(call.argument("mode")));
          break;
        case "setExposureMode":
          backend().setExposureMode(result, ExposureMode.valueOf(call.argument("mode")));
          break;
        case "setExposurePoint":
          backend().setExposurePoint(result, point(call));
          break;
        case "getMinExposureOffset":
          result.success(backend().getMinExposureOffset());
          break;
        case "getMaxExposureOffset":
          result.success(backend().getMaxExposureOffset());
          break;
        case "getExposureOffsetStepSize":
          result.success(backend().getExposureOffsetStepSize());
          break;
        case "setExposureOffset":
          // Reading the value as Number accepts an offset sent as either an int or a double.
          backend().setExposureOffset(result, call.<Number>argument("offset").doubleValue());
          break;
        case "setFocusMode":
          backend().setFocusMode(result, FocusMode.valueOf(call.argument("mode")));
          break;
        case "setFocusPoint":
          backend().setFocusPoint(result, point(call));
          break;
        case "startImageStream":
          backend().startImageStream(imageStream);
          result.success(null);
          break;
        case "stopImageStream":
          backend().stopImageStream();
          result.success(null);
          break;
        case "getMaxZoomLevel":
          result.success(backend().getMaxZoomLevel());
          break;
        case "getMinZoomLevel":
          result.success(backend().getMinZoomLevel());
          break;
        case "setZoomLevel":
          backend().setZoomLevel(result, call.<Number>argument("zoom").floatValue());
          break;
        case "lockCaptureOrientation":
          // Dart names orientations in camel case: "landscapeLeft" is LANDSCAPE_LEFT.
          String orientation = call.argument("orientation");
          backend().lockCaptureOrientation(PlatformChannel.DeviceOrientation.valueOf(
              orientation.replaceAll("([A-Z])", "_$1").toUpperCase()));
          result.success(null);
          break;
        case "unlockCaptureOrientation":
          backend().unlockCaptureOrientation();
          result.success(null);
          break;
        case "pausePreview":
          backend().pausePreview();
          result.success(null);
          break;
        case "resumePreview":
          backend().resumePreview();
          result.success(null);
          break;
        case "setDescriptionWhileRecording":
          // The new camera name is passed straight to the backend, without the UVC routing that
          // create uses.
          backend().setDescriptionWhileRecording(result, call.argument("cameraName"));
          break;
        case "getFrameData":
          result.success(backend().getFrameData());
          break;
        case "getAvailableOutputSizes":
          result.success(backend().getAvailableOutputSizes(activity));
          break;
        case "dispose":
          backend().dispose();
          // Clearing the field makes later calls fail with "No camera has been created." until
          // create runs again.
          backend = null;
          result.success(null);
          break;
        default:
          result.notImplemented();
      }
    } catch (Exception e) {
      // CameraAccessException maps to code CameraAccess, and any other exception uses its simple
      // class name. Failures that arrive later in callbacks are reported by the backends
      // themselves.
      result.error(
          e instanceof CameraAccessException ? "CameraAccess" : e.getClass().getSimpleName(),
          e.getMessage(),
          null);
    }
  }
}
