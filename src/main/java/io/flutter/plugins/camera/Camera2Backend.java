/*
 * Implements the camera backend by delegating to a Camera object. createCamera must come first: it
 * disposes any previous camera, allocates a Flutter surface texture, builds a DartMessenger that
 * posts on the main thread and a Camera for the named device and preset, and returns the texture
 * id as the camera id. initialize then opens that camera with an image format group. Most other
 * calls check that a camera exists and forward to it; dispose tears everything down, after which
 * createCamera can run again.
 */
package io.flutter.plugins.camera;

import android.app.Activity;
import android.hardware.camera2.CameraAccessException;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugins.camera.features.CameraFeatureFactoryImpl;
import io.flutter.plugins.camera.features.Point;
import io.flutter.plugins.camera.features.autofocus.FocusMode;
import io.flutter.plugins.camera.features.exposurelock.ExposureMode;
import io.flutter.plugins.camera.features.flash.FlashMode;
import io.flutter.plugins.camera.features.resolution.ResolutionPreset;
import io.flutter.view.TextureRegistry;

import java.util.List;
import java.util.Map;

final class Camera2Backend extends AbstractCameraBackend {

  private static final String TAG = "Camera2Backend";

  /**
   * Null until createCamera completes and again after dispose; ensureCamera guards each forwarding
   * call.
   */
  @Nullable private Camera camera;

  Camera2Backend(Activity activity, BinaryMessenger messenger, TextureRegistry textureRegistry) {
    super(activity, messenger, textureRegistry);
  }

  @Override
  public long createCamera(
      Activity activity,
      BinaryMessenger messenger,
      TextureRegistry textureRegistry,
      String cameraName,
      String resolutionPreset,
      boolean enableAudio)
      throws Exception {
    // Dispose any previous camera so we can switch lenses or presets without leaking resources.
    dispose();

    // Fields are assigned only after dispose, because dispose clears the texture entry, messenger
    // and camera id.
    this.cameraName = cameraName;
    this.resolutionPreset = resolutionPreset;
    this.enableAudio = enableAudio;
    // A fresh texture is created for every camera; its id also becomes the camera id returned
    // below.
    this.flutterTextureEntry = textureRegistry.createSurfaceTexture();
    // Events sent to Dart are posted through a handler on the main looper.
    this.dartMessenger =
        new DartMessenger(messenger, flutterTextureEntry.id(), new Handler(Looper.getMainLooper()));

    CameraProperties cameraProperties =
        new CameraPropertiesImpl(cameraName, CameraUtils.getCameraManager(activity));
    // If valueOf throws for an unknown preset name, camera stays null while the new texture entry
    // stays set; dispose then releases it through its else branch.
    ResolutionPreset initialPreset = ResolutionPreset.valueOf(resolutionPreset);
    this.camera =
        new Camera(
            activity,
            flutterTextureEntry,
            new CameraFeatureFactoryImpl(),
            dartMessenger,
            cameraProperties,
            initialPreset,
            enableAudio);
    // The id is set only after the Camera is built, so it stays -1 if construction throws.
    this.cameraId = flutterTextureEntry.id();
    return cameraId;
  }

  @Override
  public void initialize(String imageFormatGroup) throws CameraAccessException {
    ensureCamera();
    this.imageFormatGroup = imageFormatGroup;
    camera.open(imageFormatGroup);
  }

  @Override
  public void takePicture(@NonNull Result result) {
    ensureCamera();
    camera.takePicture(result);
  }

  @Override
  public void startVideoRecording(@NonNull Result result, EventChannel imageStreamChannel) {
    ensureCamera();
    camera.startVideoRecording(result, imageStreamChannel);
  }

  @Override
  public void stopVideoRecording(@NonNull Result result) {
    ensureCamera();
    camera.stopVideoRecording(result);
  }

  @Override
  public void pauseVideoRecording(@NonNull Result result) {
    ensureCamera();
    camera.pauseVideoRecording(result);
  }

  @Override
  public void resumeVideoRecording(@NonNull Result result) {
    ensureCamera();
    camera.resumeVideoRecording(result);
  }

  @Override
  public void setFlashMode(@NonNull Result result, @NonNull FlashMode mode) {
    ensureCamera();
    camera.setFlashMode(result, mode);
  }

  @Override
  public void setExposureMode(@NonNull Result result, @NonNull ExposureMode mode) {
    ensureCamera();
    camera.setExposureMode(result, mode);
  }

  @Override
  public void setExposurePoint(@NonNull Result result, @Nullable Point point) {
    ensureCamera();
    camera.setExposurePoint(result, point);
  }

  @Override
  public double getMinExposureOffset() {
    ensureCamera();
    return camera.getMinExposureOffset();
  }

  @Override
  public double getMaxExposureOffset() {
    ensureCamera();
    return camera.getMaxExposureOffset();
  }

  @Override
  public double getExposureOffsetStepSize() {
    ensureCamera();
    return camera.getExposureOffsetStepSize();
  }

  @Override
  public void setExposureOffset(@NonNull Result result, double offset) {
    ensureCamera();
    camera.setExposureOffset(result, offset);
  }

  @Override
  public void setFocusMode(@NonNull Result result, @NonNull FocusMode mode) {
    ensureCamera();
    camera.setFocusMode(result, mode);
  }

  @Override
  public void setFocusPoint(@NonNull Result result, @Nullable Point point) {
    ensureCamera();
    camera.setFocusPoint(result, point);
  }

  @Override
  public void startImageStream(EventChannel imageStreamChannel)
      throws Exception {
    ensureCamera();
    camera.startPreviewWithImageStream(imageStreamChannel);
  }

  @Override
  public void stopImageStream() {
    ensureCamera();
    try {
      // Stopping the stream restarts a plain preview; a failure is only logged because
      // stopImageStream declares no checked exceptions.
      camera.startPreview();
    } catch (Exception e) {
      Log.w(TAG, "Failed to stop image stream cleanly.", e);
    }

  }

  @Override
  public float getMaxZoomLevel() {
    ensureCamera();
    return camera.getMaxZoomLevel();
  }

  @Override
  public float getMinZoomLevel() {
    ensureCamera();
    return camera.getMinZoomLevel();
  }

  @Override
  public void setZoomLevel(@NonNull Result result, float zoom) throws CameraAccessException {
    ensureCamera();
    camera.setZoomLevel(result, zoom);
  }

  @Override
  public void lockCaptureOrientation(PlatformChannel.DeviceOrientation orientation) {
    ensureCamera();
    camera.lockCaptureOrientation(orientation);
  }

  @Override
  public void unlockCaptureOrientation() {
    ensureCamera();
    camera.unlockCaptureOrientation();
  }

  @Override
  public void pausePreview() throws CameraAccessException {
    ensureCamera();
    camera.pausePreview();
  }

  @Override
  public void resumePreview() {
    ensureCamera();
    camera.resumePreview();
  }

  @Override
  public void setDescriptionWhileRecording(@NonNull Result result, @NonNull String cameraName) {
    ensureCamera();
    // Properties for the new camera name are looked up here; a CameraAccessException is reported
    // on the result as a CameraAccess error instead of being thrown.
    try {
      CameraProperties cameraProperties =
          new CameraPropertiesImpl(cameraName, CameraUtils.getCameraManager(activity));
      camera.setDescriptionWhileRecording(result, cameraProperties);
    } catch (CameraAccessException e) {
      result.error("CameraAccess", e.getMessage(), null);
    }
  }

  @Override
  @Nullable
  public Map<String, Object> getFrameData() {
    ensureCamera();
    // Takes the latest stored frame and clears the field, so this method converts each Image at
    // most once; imageToPlatformData closes it, and returns null when no frame was stored.
    Image image = camera.frameImage;
    camera.frameImage=null;
    return FrameBufferUtils.imageToPlatformData(image);
  }

  /**
   * Does not call the base dispose. It disposes the camera, or releases the texture when no camera
   * was made for it, then drops the texture entry reference, resets the messenger and restores
   * cameraId to -1. Safe to repeat.
   */
  @Override
  public void dispose() {
    if (camera != null) {
      camera.dispose();
      camera = null;
    } else if (flutterTextureEntry != null) {
      flutterTextureEntry.release();
    }
    flutterTextureEntry = null;
    dartMessenger = null;
    cameraId = -1;
  }

  @Override
  public List<Map<String, Object>> availableCameras(Activity activity) throws Exception {
    // Enumeration and output sizes skip ensureCamera, so they work before createCamera; output
    // sizes are returned as the list's toString form.
    return CameraUtils.getAvailableCameras(activity);
  }

  @Override
  public String getAvailableOutputSizes(Activity activity) throws Exception {
    return CameraUtils.getAvailableOutputSizes(activity).toString();
  }

  private void ensureCamera() {
    // Every forwarding method calls this first, so use before createCamera or after dispose fails
    // with IllegalStateException rather than a NullPointerException.
    if (camera == null) {
      throw new IllegalStateException("Camera2 backend has not been created yet.");
    }
  }
}
