/*
 * Gives every CameraBackend method a fallback, so a subclass overrides only what it supports.
 * Still capture and starting or stopping recording reply with an error, most setters reply with a
 * null success and change nothing, getters return neutral values, and startImageStream throws. It
 * also holds the state a backend keeps across calls: the activity, messenger and texture registry
 * fixed at construction, plus the texture entry, Dart messenger, camera id, name, preset, audio
 * flag and image format group that a subclass fills in.
 */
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

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base implementation with no-op or "not supported" defaults for every feature. Individual backends can extend
 * this class and only override the features they implement.
 */
abstract class AbstractCameraBackend implements CameraBackend {

  protected final Activity activity;
  protected final BinaryMessenger messenger;
  protected final TextureRegistry textureRegistry;

  /**
   * Both stay null until a subclass creates them; dispose checks the texture entry before
   * releasing it.
   */
  @Nullable protected DartMessenger dartMessenger;
  @Nullable protected TextureRegistry.SurfaceTextureEntry flutterTextureEntry;
  /**
   * Stays -1 until a subclass assigns an id; Camera2Backend uses the texture entry id here and
   * resets it to -1 on dispose.
   */
  protected long cameraId = -1;
  protected String cameraName;
  protected String resolutionPreset;

  protected boolean enableAudio;
  protected String imageFormatGroup;

  protected AbstractCameraBackend(
      Activity activity, BinaryMessenger messenger, TextureRegistry textureRegistry) {
    this.activity = activity;
    this.messenger = messenger;
    this.textureRegistry = textureRegistry;
  }

  @Override
  public void takePicture(@NonNull Result result) {
    // Capture and recording start and stop reply with an error instead of success, so the caller
    // is told the feature is missing.
    result.error("notSupported", "takePicture is not supported for this backend.", null);
  }

  @Override
  public void startVideoRecording(@NonNull Result result, EventChannel imageStreamChannel) {
    result.error("notSupported", "Video recording is not supported for this backend.", null);
  }

  @Override
  public void stopVideoRecording(@NonNull Result result) {
    result.error("notSupported", "Video recording is not supported for this backend.", null);
  }

  @Override
  public void pauseVideoRecording(@NonNull Result result) {
    // Pause, resume and the setters below reply with a null success without doing anything, so the
    // caller gets no sign that the request was ignored.
    result.success(null);
  }

  @Override
  public void resumeVideoRecording(@NonNull Result result) {
    result.success(null);
  }

  @Override
  public void setFlashMode(@NonNull Result result, @NonNull FlashMode mode) {
    result.success(null);
  }

  @Override
  public void setExposureMode(@NonNull Result result, @NonNull ExposureMode mode) {
    result.success(null);
  }

  @Override
  public void setExposurePoint(@NonNull Result result, @Nullable Point point) {
    result.success(null);
  }

  @Override
  public double getMinExposureOffset() {
    // Minimum and maximum offsets of 0 together describe an empty exposure range.
    return 0;
  }

  @Override
  public double getMaxExposureOffset() {
    return 0;
  }

  @Override
  public double getExposureOffsetStepSize() {
    return 1;
  }

  @Override
  public void setExposureOffset(@NonNull Result result, double offset) {
    result.success(null);
  }

  @Override
  public void setFocusMode(@NonNull Result result, @NonNull FocusMode mode) {
    result.success(null);
  }

  @Override
  public void setFocusPoint(@NonNull Result result, @Nullable Point point) {
    result.success(null);
  }

  @Override
  public void startImageStream(EventChannel imageStreamChannel)
      throws Exception {
    // This is the only default that throws rather than replying through a Result, so callers must
    // catch it.
    throw new UnsupportedOperationException(
        "Image streaming is not implemented for this backend.");
  }

  @Override
  public void stopImageStream() {}

  @Override
  public float getMaxZoomLevel() {
    // Minimum and maximum zoom both being 1.0 means no zoom range is offered.
    return 1.0f;
  }

  @Override
  public float getMinZoomLevel() {
    return 1.0f;
  }

  @Override
  public void setZoomLevel(@NonNull Result result, float zoom) throws Exception {
    result.success(null);
  }

  @Override
  public void lockCaptureOrientation(PlatformChannel.DeviceOrientation orientation) {}

  @Override
  public void unlockCaptureOrientation() {}

  @Override
  public void pausePreview() throws Exception {}

  @Override
  public void resumePreview() {}

  @Override
  public void setDescriptionWhileRecording(@NonNull Result result, @NonNull String cameraName) {
    result.success(null);
  }

  @Override
  public void dispose() {
    // Releasing the texture and then clearing the field makes a repeated dispose call do nothing.
    if (flutterTextureEntry != null) {
      flutterTextureEntry.release();
      flutterTextureEntry = null;
    }
  }

  @Override
  public List<Map<String, Object>> availableCameras(Activity activity) throws Exception {
    // With no camera support, enumeration returns an empty list and output sizes an empty list
    // string.
    return Collections.emptyList();
  }

  @Override
  public String getAvailableOutputSizes(Activity activity) throws Exception {
    return "[]";
  }

  @Override
  @Nullable
  public Map<String, Object> getFrameData() {
    // 基类返回 null，表示不支持帧数据获取
    // Camera2Backend 会重写此方法
    return null;
  }
}
