/*
 * Drives one camera2 device from open to dispose. open builds the frame and picture readers and
 * the preview surface, then opens the device asynchronously. onOpened makes a preview-template
 * request and calls startSession, and once the session is configured, repeat starts the stream and
 * a ready callback replies or reports. Every setter changes the one shared request builder and
 * reapplies it. Recording and camera switching rebuild the session instead. Each frame goes either
 * to the Dart event sink or into frameImage. open must have completed before any setter, capture
 * or recording call, because request and session stay null until then.
 */
package io.flutter.plugins.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugins.camera.features.CameraFeatureFactoryImpl;
import io.flutter.plugins.camera.features.Point;
import io.flutter.plugins.camera.features.autofocus.FocusMode;
import io.flutter.plugins.camera.features.exposurelock.ExposureMode;
import io.flutter.plugins.camera.features.flash.FlashMode;
import io.flutter.plugins.camera.features.resolution.ResolutionPreset;
import io.flutter.view.TextureRegistry;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One camera2 device. A single repeating request feeds the Flutter texture and the frame reader
 * (and the recorder while recording); the settings live in that request. Callbacks run on the
 * main looper.
 */
class Camera {
  private final Activity activity;
  private final TextureRegistry.SurfaceTextureEntry texture;
  private final DartMessenger dartMessenger;
  private final boolean enableAudio;
  private final Size previewSize;
  /**
   * The device, session, readers and capture are all given this main-looper handler, so their
   * callbacks run on the main looper.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * This field is not final because setDescriptionWhileRecording replaces it to switch to another
   * camera.
   */
  private CameraProperties properties;
  private CameraDevice device;
  private CameraCaptureSession session;
  /**
   * This builder holds every setting. repeat builds a fresh request from it, so a setting stays in
   * force until it is changed or the device is reopened.
   */
  private CaptureRequest.Builder request;
  private Surface previewSurface;
  private ImageReader frameReader;
  private ImageReader pictureReader;
  private MediaRecorder recorder;
  private File videoFile;
  private EventChannel streamChannel;
  private EventChannel.EventSink streamSink;
  private PlatformChannel.DeviceOrientation lockedOrientation;
  /**
   * While this is true, repeat does nothing. Setters still change the request, and resumePreview
   * applies their changes in one go.
   */
  private boolean paused;
  /** The newest frame of the frame reader, taken by Camera2Backend.getFrameData. */
  Image frameImage;

  Camera(
      Activity activity,
      TextureRegistry.SurfaceTextureEntry texture,
      CameraFeatureFactoryImpl features,
      DartMessenger dartMessenger,
      CameraProperties properties,
      ResolutionPreset preset,
      boolean enableAudio) {
    this.activity = activity;
    this.texture = texture;
    this.dartMessenger = dartMessenger;
    this.properties = properties;
    this.enableAudio = enableAudio;
    // The size is picked from the sensor's YUV output sizes. Both readers, the texture buffer and
    // the video size all use it.
    this.previewSize =
        features.createPreviewSize(
            properties
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(ImageFormat.YUV_420_888),
            preset);
  }

  void open(String imageFormatGroup) throws CameraAccessException {
    int width = previewSize.getWidth();
    int height = previewSize.getHeight();
    // Any value other than "jpeg", null included, gives YUV frames.
    int format = "jpeg".equals(imageFormatGroup) ? ImageFormat.JPEG : ImageFormat.YUV_420_888;
    // The reader holds up to three images. onFrame keeps at most one of them as frameImage, and
    // acquireLatestImage drops the older ones.
    frameReader = ImageReader.newInstance(width, height, format, 3);
    frameReader.setOnImageAvailableListener(this::onFrame, handler);
    pictureReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
    texture.surfaceTexture().setDefaultBufferSize(width, height);
    previewSurface = new Surface(texture.surfaceTexture());
    // The initialized event is sent only after the session is configured and repeating. Whether
    // exposure and focus points are supported is read as a maximum region count above zero.
    openDevice(
        () ->
            dartMessenger.sendCameraInitializedEvent(
                width,
                height,
                ExposureMode.auto,
                FocusMode.auto,
                properties.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0,
                properties.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0));
  }

  @SuppressLint("MissingPermission")
  private void openDevice(Runnable onReady) throws CameraAccessException {
    CameraUtils.getCameraManager(activity)
        .openCamera(
            properties.getCameraName(),
            new CameraDevice.StateCallback() {
              @Override
              public void onOpened(@NonNull CameraDevice cameraDevice) {
                device = cameraDevice;
                try {
                  // Each opening makes a new request. Settings made through the setters for an
                  // earlier device are therefore not carried over after a switch.
                  request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                  startSession(onReady);
                } catch (CameraAccessException e) {
                  dartMessenger.sendCameraErrorEvent(e.getMessage());
                }
              }

              @Override
              public void onDisconnected(@NonNull CameraDevice cameraDevice) {
                // On disconnect or error, the device is closed and Dart is told, but no reply to a
                // pending call is sent from here.
                cameraDevice.close();
                dartMessenger.sendCameraClosingEvent();
              }

              @Override
              public void onError(@NonNull CameraDevice cameraDevice, int error) {
                cameraDevice.close();
                dartMessenger.sendCameraErrorEvent("Camera error " + error);
              }
            },
            handler);
  }

  /** A new session over the texture, both readers and the recorder when recording. */
  private void startSession(Runnable onReady) throws CameraAccessException {
    // The old session is closed before a new one is created on the same device.
    if (session != null) session.close();
    List<Surface> outputs =
        new ArrayList<>(
            Arrays.asList(previewSurface, frameReader.getSurface(), pictureReader.getSurface()));
    // The recorder surface is an output only while a recorder exists. Recording start and stop
    // both call startSession again so this list matches.
    if (recorder != null) outputs.add(recorder.getSurface());
    for (Surface surface : outputs) {
      // The picture reader is an output of the session but not a target of the repeating request.
      // takePicture adds it for a single capture only.
      if (surface != pictureReader.getSurface()) request.addTarget(surface);
    }
    device.createCaptureSession(
        outputs,
        new CameraCaptureSession.StateCallback() {
          @Override
          public void onConfigured(@NonNull CameraCaptureSession configured) {
            session = configured;
            try {
              // The repeating request starts before onReady runs, so the recorder is started only
              // once frames are flowing to its surface.
              repeat();
              onReady.run();
            } catch (CameraAccessException e) {
              dartMessenger.sendCameraErrorEvent(e.getMessage());
            }
          }

          @Override
          public void onConfigureFailed(@NonNull CameraCaptureSession failed) {
            dartMessenger.sendCameraErrorEvent("Could not configure the capture session.");
          }
        },
        handler);
  }

  private void repeat() throws CameraAccessException {
    if (!paused) session.setRepeatingRequest(request.build(), null, handler);
  }

  /** Applies the changed request and replies value, or the access error. */
  private void update(Result result, Object value) {
    try {
      repeat();
      result.success(value);
    } catch (CameraAccessException e) {
      result.error("CameraAccess", e.getMessage(), null);
    }
  }

  private void onFrame(ImageReader reader) {
    Image image = reader.acquireLatestImage();
    // acquireLatestImage gives null when no new image is waiting.
    if (image == null) return;
    if (streamSink != null) {
      // While a stream is listening, the frame is handed to Dart and not kept, so frameImage keeps
      // the last frame from before the stream began.
      streamSink.success(FrameBufferUtils.imageToPlatformData(image));
      return;
    }
    // Closing the previous image first gives its buffer back to the reader, which holds at most
    // three.
    if (frameImage != null) frameImage.close();
    frameImage = image;
  }

  void takePicture(Result result) {
    try {
      File file = File.createTempFile("CAP", ".jpg", activity.getCacheDir());
      // The listener is set before the capture is issued so the single JPEG is caught. It clears
      // itself so that only the first image gets written.
      pictureReader.setOnImageAvailableListener(
          reader -> {
            reader.setOnImageAvailableListener(null, null);
            // try-with-resources closes both the image and the file channel, even when the write
            // fails.
            try (Image image = reader.acquireLatestImage();
                FileChannel out = new FileOutputStream(file).getChannel()) {
              // A JPEG image has one plane, which holds the whole compressed file.
              out.write(image.getPlanes()[0].getBuffer());
              result.success(file.getAbsolutePath());
            } catch (IOException e) {
              result.error("IOException", e.getMessage(), null);
            }
          },
          handler);
      // The still carries the preview's settings (flash, exposure, zoom) and also feeds its
      // targets.
      request.addTarget(pictureReader.getSurface());
      request.set(CaptureRequest.JPEG_ORIENTATION, orientation());
      CaptureRequest still = request.build();
      // The snapshot is built before the target is removed. Removing it keeps later repeating
      // requests from feeding the picture reader.
      request.removeTarget(pictureReader.getSurface());
      // capture is a one-shot request, and the repeating preview keeps running alongside it.
      session.capture(still, null, handler);
    } catch (IOException | CameraAccessException e) {
      result.error(e.getClass().getSimpleName(), e.getMessage(), null);
    }
  }

  void startVideoRecording(Result result, EventChannel imageStreamChannel) {
    try {
      videoFile = File.createTempFile("REC", ".mp4", activity.getCacheDir());
      // Audio is recorded only if it was enabled at creation and the RECORD_AUDIO permission is
      // granted. Otherwise the file holds video only.
      boolean audio =
          enableAudio
              && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                  == PackageManager.PERMISSION_GRANTED;
      recorder = new MediaRecorder();
      // MediaRecorder needs its sources set before the output format, and the encoders and size
      // set after it, before prepare.
      if (audio) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      if (audio) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      recorder.setVideoSize(previewSize.getWidth(), previewSize.getHeight());
      recorder.setOrientationHint(orientation());
      recorder.setOutputFile(videoFile.getAbsolutePath());
      recorder.prepare();
      // The session is rebuilt now that recorder is set, which adds the recorder surface as an
      // output and a target. The reply waits until the new session is repeating.
      startSession(
          () -> {
            recorder.start();
            if (imageStreamChannel != null) startPreviewWithImageStream(imageStreamChannel);
            result.success(null);
          });
    } catch (IOException | CameraAccessException e) {
      // Releasing sets recorder to null, so the next session leaves out its surface.
      releaseRecorder();
      result.error(e.getClass().getSimpleName(), e.getMessage(), null);
    }
  }

  void stopVideoRecording(Result result) {
    // The recorder surface is removed from the request before the recorder stops, so later
    // repeating requests do not target it.
    request.removeTarget(recorder.getSurface());
    recorder.stop();
    releaseRecorder();
    try {
      // recorder is already null here, so the rebuilt session drops the recorder surface. The file
      // path is sent once that session is configured.
      startSession(() -> result.success(videoFile.getAbsolutePath()));
    } catch (CameraAccessException e) {
      result.error("CameraAccess", e.getMessage(), null);
    }
  }

  void pauseVideoRecording(Result result) {
    recorder.pause();
    result.success(null);
  }

  void resumeVideoRecording(Result result) {
    recorder.resume();
    result.success(null);
  }

  private void releaseRecorder() {
    if (recorder != null) recorder.release();
    recorder = null;
  }

  void setFlashMode(Result result, FlashMode mode) {
    // auto maps to AE_MODE_ON_AUTO_FLASH and always maps to ON_ALWAYS_FLASH. Every other mode,
    // including torch and off, uses plain AE_MODE_ON, and only torch turns the flash unit on.
    request.set(
        CaptureRequest.CONTROL_AE_MODE,
        mode == FlashMode.auto
            ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
            : mode == FlashMode.always
                ? CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                : CaptureRequest.CONTROL_AE_MODE_ON);
    request.set(
        CaptureRequest.FLASH_MODE,
        mode == FlashMode.torch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
    update(result, null);
  }

  void setExposureMode(Result result, ExposureMode mode) {
    // Only locked sets the AE lock. Any other mode sets it to false.
    request.set(CaptureRequest.CONTROL_AE_LOCK, mode == ExposureMode.locked);
    update(result, null);
  }

  void setExposurePoint(Result result, Point point) {
    request.set(CaptureRequest.CONTROL_AE_REGIONS, regions(point));
    update(result, null);
  }

  void setFocusMode(Result result, FocusMode mode) {
    // auto focuses continuously. Any other mode uses single-shot AUTO.
    request.set(
        CaptureRequest.CONTROL_AF_MODE,
        mode == FocusMode.auto
            ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            : CaptureRequest.CONTROL_AF_MODE_AUTO);
    update(result, null);
  }

  void setFocusPoint(Result result, Point point) {
    request.set(CaptureRequest.CONTROL_AF_REGIONS, regions(point));
    update(result, null);
  }

  /** A tenth of the active array around point; null (whole frame) for no point. */
  private MeteringRectangle[] regions(Point point) {
    // A null region removes the key's value, so metering falls back to the whole frame.
    if (point == null) return null;
    Rect array = properties.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    // For example, a 4000 by 3000 array and the point (0.5, 0.5) give a 400 by 300 rectangle at
    // (1800, 1350). A point at 0 clamps its left or top to 0.
    int w = array.width() / 10;
    int h = array.height() / 10;
    return new MeteringRectangle[] {
      new MeteringRectangle(
          Math.max(0, (int) (point.x * array.width()) - w / 2),
          Math.max(0, (int) (point.y * array.height()) - h / 2),
          w,
          h,
          MeteringRectangle.METERING_WEIGHT_MAX)
    };
  }

  private Range<Integer> exposureRange() {
    return properties.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
  }

  double getMinExposureOffset() {
    // The range is in compensation steps, so multiplying by the step size gives EV. A range of -12
    // to 12 with a step of 1/3 gives -4.0 to 4.0.
    return exposureRange().getLower() * getExposureOffsetStepSize();
  }

  double getMaxExposureOffset() {
    return exposureRange().getUpper() * getExposureOffsetStepSize();
  }

  double getExposureOffsetStepSize() {
    return properties.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).doubleValue();
  }

  void setExposureOffset(Result result, double offset) {
    double step = getExposureOffsetStepSize();
    // The offset is rounded to the nearest whole step, and the reply is the offset actually
    // applied. With a step of 1/3, an offset of 1.0 gives 3 steps and a reply of 1.0. An offset of
    // 0.5 gives 1.5, which rounds to 2 steps and a reply of about 0.667.
    int steps = (int) Math.round(offset / step);
    request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, steps);
    update(result, steps * step);
  }

  float getMaxZoomLevel() {
    return properties.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
  }

  float getMinZoomLevel() {
    return 1f;
  }

  /** Zooms by cropping the active array around its centre. */
  void setZoomLevel(Result result, float zoom) throws CameraAccessException {
    float max = getMaxZoomLevel();
    if (zoom < getMinZoomLevel() || zoom > max) {
      result.error("zoomOutOfRange", "Zoom level must be between 1.0 and " + max + ".", null);
      return;
    }
    Rect array = properties.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    // The crop keeps 1/zoom of each dimension, centred. Zoom 2 on a 4000 by 3000 array gives dx
    // 1000 and dy 750, so the crop is (1000, 750, 3000, 2250). Zoom 1 keeps the whole array.
    int dx = (int) (array.width() * (1 - 1 / zoom) / 2);
    int dy = (int) (array.height() * (1 - 1 / zoom) / 2);
    request.set(
        CaptureRequest.SCALER_CROP_REGION,
        new Rect(dx, dy, array.width() - dx, array.height() - dy));
    // Unlike the other setters, this one lets a CameraAccessException propagate to its caller
    // instead of replying with an error.
    repeat();
    result.success(null);
  }

  void startPreviewWithImageStream(EventChannel imageStreamChannel) {
    streamChannel = imageStreamChannel;
    // The sink exists only between listen and cancel. onFrame checks it on each frame to choose
    // between streaming and keeping frameImage.
    imageStreamChannel.setStreamHandler(
        new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object arguments, EventChannel.EventSink events) {
            streamSink = events;
          }

          @Override
          public void onCancel(Object arguments) {
            streamSink = null;
          }
        });
  }

  /** Back to plain preview: frames go to frameImage again. */
  void startPreview() {
    streamSink = null;
    // Removing the stream handler detaches this camera from the shared event channel.
    if (streamChannel != null) streamChannel.setStreamHandler(null);
    streamChannel = null;
  }

  void lockCaptureOrientation(PlatformChannel.DeviceOrientation orientation) {
    lockedOrientation = orientation;
  }

  void unlockCaptureOrientation() {
    lockedOrientation = null;
  }

  /**
   * The JPEG and recording rotation: the sensor's, turned by how far the device is turned
   * clockwise (the locked orientation, else the display's rotation).
   */
  private int orientation() {
    // The table is indexed by the enum's declaration order. Display rotation counts
    // counterclockwise steps, so ROTATION_90 (1) gives (360 - 90) % 360 = 270 degrees clockwise.
    int degrees =
        lockedOrientation != null
            ? new int[] {0, 180, 270, 90}[lockedOrientation.ordinal()]
            : (360 - 90 * activity.getWindowManager().getDefaultDisplay().getRotation()) % 360;
    if (properties.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT) {
      // A front sensor is mirrored, so the device turn is subtracted instead of added.
      degrees = -degrees;
    }
    // Adding 360 keeps the sum non-negative before the modulo, since degrees can go down to -270.
    // For example, a front sensor at 270 with the display at ROTATION_90 gives (270 - 270 + 360) %
    // 360 = 0.
    return (properties.get(CameraCharacteristics.SENSOR_ORIENTATION) + degrees + 360) % 360;
  }

  void pausePreview() throws CameraAccessException {
    // The flag is set before stopping, so a setter called while paused cannot restart the
    // repeating request.
    paused = true;
    session.stopRepeating();
  }

  void resumePreview() {
    paused = false;
    try {
      repeat();
    } catch (CameraAccessException e) {
      dartMessenger.sendCameraErrorEvent(e.getMessage());
    }
  }

  /** Goes on recording from the camera of properties. */
  void setDescriptionWhileRecording(Result result, CameraProperties properties)
      throws CameraAccessException {
    // Switching cameras is allowed only while recording. The recorder stays alive across the
    // switch, so the new session on the other device feeds the same file.
    if (recorder == null) {
      result.error("setDescriptionWhileRecordingFailed", "Not recording.", null);
      return;
    }
    closeDevice();
    this.properties = properties;
    // Reopening goes through onOpened and startSession, and the reply is sent once the new session
    // is repeating. The readers and preview keep the size chosen for the first camera.
    openDevice(() -> result.success(null));
  }

  private void closeDevice() {
    // The session is closed before its device, and both fields are cleared so closeDevice can be
    // called twice.
    if (session != null) session.close();
    session = null;
    if (device != null) device.close();
    device = null;
  }

  void dispose() {
    closeDevice();
    releaseRecorder();
    startPreview();
    // The held image is closed before its reader, which owns its buffer.
    if (frameImage != null) frameImage.close();
    frameImage = null;
    if (frameReader != null) frameReader.close();
    if (pictureReader != null) pictureReader.close();
    if (previewSurface != null) previewSurface.release();
    // The texture is released last, after the surface that was made from it.
    texture.release();
  }
}
