package io.flutter.plugins.camera;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugins.camera.features.Point;
import io.flutter.plugins.camera.features.autofocus.FocusMode;
import io.flutter.plugins.camera.features.exposurelock.ExposureMode;
import io.flutter.plugins.camera.features.flash.FlashMode;
import io.flutter.view.TextureRegistry;

import java.util.List;
import java.util.Map;

/**
 * Thin abstraction over the platform specific camera implementations.  Each backend is responsible for wiring the Flutter texture
 * and exposing a minimal feature set compatible with the Flutter side API.
 */
interface CameraBackend {

  /**
   * Creates and registers a new camera instance with the underlying implementation.
   */
  long createCamera(
      Activity activity,
      BinaryMessenger messenger,
      TextureRegistry textureRegistry,
      String cameraName,
      String resolutionPreset,
      boolean enableAudio)
      throws Exception;

  /** Initializes the preview session with the requested image format group. */
  void initialize(String imageFormatGroup) throws Exception;

  /** Captures a still image. */
  void takePicture(@NonNull Result result);

  /** Starts video recording and optionally pipes frames to the imageStreamChannel. */
  void startVideoRecording(@NonNull Result result, EventChannel imageStreamChannel);

  /** Stops a previously started recording. */
  void stopVideoRecording(@NonNull Result result);

  /** Pauses recording on backends that support it. */
  void pauseVideoRecording(@NonNull Result result);

  /** Resumes a previously paused recording. */
  void resumeVideoRecording(@NonNull Result result);

  /** Sets the requested flash mode. */
  void setFlashMode(@NonNull Result result, @NonNull FlashMode mode);

  /** Updates the exposure mode. */
  void setExposureMode(@NonNull Result result, @NonNull ExposureMode mode);

  /** Sets the exposure metering point. */
  void setExposurePoint(@NonNull Result result, @Nullable Point point);

  /** Returns the supported exposure offset range and granularity. */
  double getMinExposureOffset();

  /**
   * Largest exposure offset allowed; setExposureOffset values should lie between this and
   * getMinExposureOffset.
   */
  double getMaxExposureOffset();

  /**
   * Smallest increment between offsets. The base class returns 1 with a range of 0 to 0.
   */
  double getExposureOffsetStepSize();

  /** Applies an absolute exposure offset. */
  void setExposureOffset(@NonNull Result result, double offset);

  /** Updates the focus mode on supported devices. */
  void setFocusMode(@NonNull Result result, @NonNull FocusMode mode);

  /** Sets the desired focus point. */
  void setFocusPoint(@NonNull Result result, @Nullable Point point);

  /** Starts streaming frames to Dart. */
  void startImageStream(EventChannel imageStreamChannel) throws Exception;

  /** Stops image streaming. */
  void stopImageStream();

  /** Exposes zoom capabilities. */
  float getMaxZoomLevel();

  /**
   * Smallest zoom factor. The base class reports 1.0 for both minimum and maximum.
   */
  float getMinZoomLevel();

  /** Applies a zoom factor. */
  void setZoomLevel(@NonNull Result result, float zoom) throws Exception;

  /** Locks the capture orientation to the given orientation. */
  void lockCaptureOrientation(PlatformChannel.DeviceOrientation orientation);

  /** Unlocks the capture orientation. */
  void unlockCaptureOrientation();

  /** Pauses preview rendering. */
  void pausePreview() throws Exception;

  /** Resumes preview rendering. */
  void resumePreview();

  /** Updates the description of the active camera while recording. */
  void setDescriptionWhileRecording(@NonNull Result result, @NonNull String cameraName);

  /** Releases all resources associated with the backend. */
  void dispose();

  /** Enumerates the logical cameras available on the device. */
  List<Map<String, Object>> availableCameras(Activity activity) throws Exception;

  /** Returns the available output sizes for the device. */
  String getAvailableOutputSizes(Activity activity) throws Exception;

  /** 
   * Gets the current frame data.
   * Returns a Map containing width, height, format, and planes (with bytes, bytesPerRow, bytesPerPixel).
   * Returns null if the backend doesn't support frame data retrieval or no frame is available.
   */
  @Nullable
  Map<String, Object> getFrameData();
}
