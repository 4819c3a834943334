/*
 * Drives a USB Video Class camera through the UVCCamera and USBMonitor library behind the plugin's
 * camera backend API. createCamera sets up a Flutter surface texture and a DartMessenger.
 * initialize looks up the named device and either opens it at once or asks for USB permission;
 * after a grant, the monitor's onConnect callback finishes the open on the main thread while
 * pendingOpen is set. Opening picks a preview size and binds the texture and an NV21 frame
 * callback. That callback keeps the latest frame for pictures and frame queries and forwards
 * converted frames to an image stream sink. Recording points UVC capture at a MediaRecorder
 * surface, and detach or disconnect callbacks tear down the stream, the recorder and the camera in
 * that order.
 */
package io.flutter.plugins.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.jiangdg.usb.USBMonitor;
import com.jiangdg.utils.Size;
import com.jiangdg.uvc.IFrameCallback;
import com.jiangdg.uvc.UVCCamera;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.camera.features.Point;
import io.flutter.plugins.camera.features.autofocus.FocusMode;
import io.flutter.plugins.camera.features.exposurelock.ExposureMode;
import io.flutter.plugins.camera.features.flash.FlashMode;
import io.flutter.plugins.camera.features.resolution.ResolutionPreset;
import io.flutter.view.TextureRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The fields activity, dartMessenger, flutterTextureEntry, cameraName, cameraId, resolutionPreset,
 * enableAudio and imageFormatGroup are inherited, not declared here. Many camera controls (flash,
 * exposure, focus point, orientation, recording pause) only report success.
 */
final class UvcCameraBackend extends AbstractCameraBackend {
  private static final String TAG = "UvcCameraBackend";
  /**
   * The two rates are passed to setPreviewSize as the frame-rate range, and the maximum also
   * becomes the recorder's frame rate.
   */
  private static final int DEFAULT_MIN_FPS = 15;
  private static final int DEFAULT_MAX_FPS = 30;

  private final USBMonitor usbMonitor;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * The flag is set only after register succeeds, so a failed registration is tried again on the
   * next createCamera or initialize.
   */
  private final AtomicBoolean monitorRegistered = new AtomicBoolean(false);
  /**
   * ensurePreviewReady refuses takePicture and startVideoRecording while this is false.
   */
  private final AtomicBoolean previewRunning = new AtomicBoolean(false);
  private final AtomicBoolean recordingRunning = new AtomicBoolean(false);
  private final AtomicBoolean imageStreamRunning = new AtomicBoolean(false);
  // Filled from the monitor's thread and from the main thread.
  private final Map<String, UsbDevice> deviceIndex = Collections.synchronizedMap(new LinkedHashMap<>());
  /**
   * Replaced by every onFrame call and cleared by releaseCamera; readers copy it into a local
   * first so a concurrent swap cannot change the array they are using.
   */
  private byte[] latestFrame;
  private File recordingFile;

  private UVCCamera uvcCamera;
  private USBMonitor.UsbControlBlock controlBlock;
  private UsbDevice selectedDevice;
  private MediaRecorder mediaRecorder;
  private EventChannel imageStreamChannel;
  private EventChannel.EventSink imageStreamSink;

  private int currentPreviewWidth;
  private int currentPreviewHeight;
  /**
   * True from initialize until an open succeeds or fails; onConnect opens the camera only while it
   * is set, and onCancel and dispose clear it.
   */
  private boolean pendingOpen;

  UvcCameraBackend(
      @NonNull Activity activity,
      @NonNull BinaryMessenger messenger,
      @NonNull TextureRegistry textureRegistry) {
    super(activity, messenger, textureRegistry);
    // Monitor callbacks touch the camera only through mainHandler, so opening and teardown run on
    // the main thread.
    usbMonitor =
        new USBMonitor(
            activity.getApplicationContext(),
            new USBMonitor.OnDeviceConnectListener() {
              @Override
              public void onAttach(UsbDevice device) {
                // The key from getDeviceKeyName is the same string that availableCameras reports
                // as the camera name, so resolveDevice can find the device later.
                if (device != null && isUsbCamera(device)) {
                  deviceIndex.put(USBMonitor.getDeviceKeyName(device), device);
                }
              }

              @Override
              public void onDetach(UsbDevice device) {
                if (device != null && isUsbCamera(device)) {
                  deviceIndex.remove(USBMonitor.getDeviceKeyName(device));
                  // Teardown happens only when the device that went away matches the selected one
                  // by vendor, product and device name.
                  if (selectedDevice != null && sameDevice(selectedDevice, device)) {
                    mainHandler.post(
                        () -> {
                          // The stream is stopped and the recorder released before the camera, so
                          // nothing keeps using capture after the camera is destroyed; Dart gets a
                          // closing event and then an error event.
                          stopImageStream();
                          releaseRecorder();
                          releaseCamera();
                          if (dartMessenger != null) {
                            dartMessenger.sendCameraClosingEvent();
                            dartMessenger.sendCameraErrorEvent("The USB camera was disconnected.");
                          }
                        });
                  }
                }
              }

              @Override
              public void onConnect(
                  UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
                if (device != null && ctrlBlock != null && isUsbCamera(device)) {
                  deviceIndex.put(USBMonitor.getDeviceKeyName(device), device);
                  // A connect for another camera, or one that arrives after an open has already
                  // finished or failed, is ignored. The control block handed over by the monitor
                  // is passed straight to openCameraInternal.
                  if (selectedDevice != null
                      && sameDevice(selectedDevice, device)
                      && pendingOpen) {
                    mainHandler.post(() -> openCameraInternal(device, ctrlBlock));
                  }
                }
              }

              @Override
              public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                if (device != null
                    && isUsbCamera(device)
                    && selectedDevice != null
                    && sameDevice(selectedDevice, device)) {
                  // The teardown is the same as on detach, but only the error event is sent, with
                  // no closing event.
                  mainHandler.post(
                      () -> {
                        stopImageStream();
                        releaseRecorder();
                        releaseCamera();
                        if (dartMessenger != null) {
                          dartMessenger.sendCameraErrorEvent("The USB camera was disconnected.");
                        }
                      });
                }
              }

              @Override
              public void onCancel(UsbDevice device) {
                if (device != null
                    && isUsbCamera(device)
                    && selectedDevice != null
                    && sameDevice(selectedDevice, device)) {
                  // Clearing pendingOpen keeps a later onConnect for this device from opening the
                  // camera.
                  pendingOpen = false;
                  if (dartMessenger != null) {
                    dartMessenger.sendCameraErrorEvent("USB camera permission was denied.");
                  }
                }
              }
            });
  }

  /**
   * Returns a copy in which the chroma bytes that follow the width*height luma bytes are swapped
   * in pairs, so the input array is left as it was. For a 4x2 frame, ySize is 8 and bytes 8 to 11
   * change from V0 U0 V1 U1 to U0 V0 U1 V1.
   */
  private byte[] swapVuToUv(byte[] nv21) {
    if (nv21 == null) return null;
    int ySize = currentPreviewWidth * currentPreviewHeight;
    // This also covers a frame that holds only luma data.
    if (nv21.length <= ySize) return nv21; // no chroma to swap
    byte[] uv = nv21.clone();
    // En NV21 el orden después de la Y es V U; queremos U V: intercambiar cada par.
    for (int i = ySize; i + 1 < uv.length; i += 2) {
      byte v = uv[i];
      uv[i] = uv[i + 1];
      uv[i + 1] = v;
    }
    return uv;
  }

  @Override
  public long createCamera(
      @NonNull Activity activity,
      @NonNull BinaryMessenger messenger,
      @NonNull TextureRegistry textureRegistry,
      @NonNull String cameraName,
      @NonNull String resolutionPreset,
      boolean enableAudio) {
    // Any previous camera, recorder and stream are stopped before the old texture is released, so
    // the camera no longer draws into it.
    releaseRecorder();
    releaseCamera();
    stopImageStream();

    if (flutterTextureEntry != null) {
      flutterTextureEntry.release();
      flutterTextureEntry = null;
    }

    this.cameraName = cameraName;
    this.resolutionPreset = resolutionPreset;
    this.enableAudio = enableAudio;
    this.flutterTextureEntry = textureRegistry.createSurfaceTexture();
    this.dartMessenger =
        new DartMessenger(messenger, flutterTextureEntry.id(), new Handler(Looper.getMainLooper()));
    this.cameraId = flutterTextureEntry.id();
    // Registering here lets attach callbacks start filling deviceIndex before initialize runs.
    ensureMonitorRegistered();
    return cameraId;
  }

  @Override
  public void initialize(@NonNull String imageFormatGroup) {
    this.imageFormatGroup = imageFormatGroup;
    ensureMonitorRegistered();

    // cameraName is expected to be a device key such as availableCameras returns.
    selectedDevice = resolveDevice(cameraName);
    if (selectedDevice == null) {
      throw new IllegalStateException("USB camera not found.");
    }

    // pendingOpen must be set before asking for permission so that the asynchronous onConnect can
    // finish the open. With permission already held, the open runs synchronously on the calling
    // thread. A false return from requestPermission is treated as a failure.
    pendingOpen = true;
    if (usbMonitor.hasPermission(selectedDevice)) {
      openDevice(selectedDevice);
    } else if (!usbMonitor.requestPermission(selectedDevice)) {
      throw new IllegalStateException("Unable to request USB camera permission.");
    }
  }

  @NonNull
  @Override
  public List<Map<String, Object>> availableCameras(@NonNull Activity activity) {
    List<Map<String, Object>> result = new ArrayList<>();
    UsbManager usbManager =
        (UsbManager) activity.getSystemService(android.content.Context.USB_SERVICE);
    if (usbManager == null) {
      return result;
    }

    // Each video-capable device gets its key as its name, an external lens and orientation 0, and
    // is also cached in deviceIndex for resolveDevice.
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      if (!isUsbCamera(device)) {
        continue;
      }

      String key = USBMonitor.getDeviceKeyName(device);
      deviceIndex.put(key, device);

      Map<String, Object> details = new HashMap<>();
      details.put("name", key);
      details.put("lensFacing", "external");
      details.put("sensorOrientation", 0);
      result.add(details);
    }
    return result;
  }

  @NonNull
  @Override
  public String getAvailableOutputSizes(@NonNull Activity activity) {
    if (uvcCamera == null) {
      return "[]";
    }
    // Returns the library list's toString, or "[]" while no camera is open.
    return uvcCamera.getSupportedSizeList().toString();
  }

  @Override
  public void takePicture(@NonNull MethodChannel.Result result) {
    // The last NV21 frame is encoded at the current preview size into a temporary JPEG in the
    // cache directory, and the path is returned.
    if (!ensurePreviewReady(result)) return;
    byte[] frame = latestFrame;
    if (frame == null) {
      result.error("captureAlreadyActive", "No frame available for capture.", null);
      return;
    }
    // For 640x480 the expected NV21 length is 640*480*3/2 = 460800 bytes.
    Log.d(TAG, "takePicture: width=" + currentPreviewWidth + ", height=" + currentPreviewHeight + ", frameLength=" + frame.length + ", expectedNv21Length=" + (currentPreviewWidth * currentPreviewHeight * 3 / 2));
    File outputFile = null;
    try {
      outputFile = File.createTempFile("CAP", ".jpg", activity.getCacheDir());
      saveNv21AsJpeg(frame, currentPreviewWidth, currentPreviewHeight, outputFile);
      result.success(outputFile.getAbsolutePath());
    } catch (IOException e) {
      result.error("cannotCreateFile", e.getMessage(), null);
    }
  }

  @Override
  public void startVideoRecording(
      @NonNull MethodChannel.Result result, @Nullable EventChannel imageStreamChannel) {
    if (!ensurePreviewReady(result)) return;
    if (recordingRunning.get()) {
      result.error("videoRecordingFailed", "Video recording is already active.", null);
      return;
    }
    try {
      // The recorder must be prepared first because its input surface exists only after prepare.
      // The capture target comes next and start comes last.
      prepareRecorder();
      if (imageStreamChannel != null) {
        startImageStream(imageStreamChannel);
      }
      // Capture writes frames into the recorder's surface, separately from the preview texture.
      uvcCamera.startCapture(mediaRecorder.getSurface());
      mediaRecorder.start();
      recordingRunning.set(true);
      result.success(null);
    } catch (Exception e) {
      // Capture may already feed the recorder's surface, so it stops before the recorder goes.
      uvcCamera.stopCapture();
      releaseRecorder();
      result.error("videoRecordingFailed", e.getMessage(), null);
    }
  }

  @Override
  public void stopVideoRecording(@NonNull MethodChannel.Result result) {
    // Stopping when no recording is running succeeds with a null path.
    if (!recordingRunning.get()) {
      result.success(null);
      return;
    }
    // Each stop step ignores its own failure, so the recorder is always released and a path is
    // still returned.
    try {
      uvcCamera.stopCapture();
    } catch (Exception ignored) {
    }
    try {
      mediaRecorder.stop();
    } catch (Exception ignored) {
    }

    // The path is read before releaseRecorder, which clears recordingFile.
    String absolutePath = recordingFile != null ? recordingFile.getAbsolutePath() : null;
    releaseRecorder();
    recordingRunning.set(false);
    result.success(absolutePath);
  }

  /**
   * Nothing is paused, so the recording keeps running while the call succeeds.
   */
  @Override
  public void pauseVideoRecording(@NonNull MethodChannel.Result result) {
    result.success(null);
  }

  @Override
  public void resumeVideoRecording(@NonNull MethodChannel.Result result) {
    result.success(null);
  }

  /**
   * Flash is not applied to the USB camera; the call only succeeds.
   */
  @Override
  public void setFlashMode(@NonNull MethodChannel.Result result, @NonNull FlashMode mode) {
    result.success(null);
  }

  @Override
  public void setExposureMode(
      @NonNull MethodChannel.Result result, @NonNull ExposureMode exposureMode) {
    result.success(null);
  }

  @Override
  public void setExposurePoint(@NonNull MethodChannel.Result result, @Nullable Point point) {
    result.success(null);
  }

  @Override
  public void setExposureOffset(@NonNull MethodChannel.Result result, double offset) {
    result.success(null);
  }

  @Override
  public double getMinExposureOffset() {
    // A minimum and maximum of 0 with step 1 report no exposure compensation range.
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
  public void setFocusMode(@NonNull MethodChannel.Result result, @NonNull FocusMode focusMode) {
    if (uvcCamera != null) {
      // Only FocusMode.auto turns autofocus on; any other mode turns it off.
      uvcCamera.setAutoFocus(focusMode == FocusMode.auto);
    }
    result.success(null);
  }

  @Override
  public void setFocusPoint(@NonNull MethodChannel.Result result, @Nullable Point point) {
    result.success(null);
  }

  /**
   * Only a stream handler is installed here. Frames start flowing once Dart listens and onListen
   * stores the sink and sets the flag that onFrame checks.
   */
  @Override
  public void startImageStream(@Nullable EventChannel imageStreamChannel) {
    this.imageStreamChannel = imageStreamChannel;
    if (imageStreamChannel == null) return;
    imageStreamChannel.setStreamHandler(
        new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object arguments, EventChannel.EventSink events) {
            imageStreamRunning.set(true);
            imageStreamSink = events;
          }

          @Override
          public void onCancel(Object arguments) {
            imageStreamRunning.set(false);
            imageStreamSink = null;
          }
        });
  }

  @Override
  public void stopImageStream() {
    // Clearing the flag and sink makes onFrame stop posting frames.
    imageStreamRunning.set(false);
    imageStreamSink = null;
    imageStreamChannel = null;
  }

  @Override
  public void lockCaptureOrientation(@NonNull PlatformChannel.DeviceOrientation orientation) {}

  @Override
  public void unlockCaptureOrientation() {}

  @Override
  public float getMinZoomLevel() {
    // A minimum and maximum of 1 tell Dart that no zoom range is reported.
    return 1f;
  }

  @Override
  public float getMaxZoomLevel() {
    return 1f;
  }

  @Override
  public void setZoomLevel(@NonNull MethodChannel.Result result, float zoom) {
    if (uvcCamera != null) {
      try {
        // The zoom is rounded to the nearest integer, so 1.6 becomes 2. Errors are ignored and the
        // result still succeeds.
        uvcCamera.setZoom(Math.round(zoom));
      } catch (Exception ignored) {
      }
    }
    result.success(null);
  }

  @Override
  public void pausePreview() {
    if (uvcCamera != null) {
      // Clearing previewRunning afterwards makes takePicture and recording fail until
      // resumePreview restarts the preview.
      uvcCamera.stopPreview();
    }
    previewRunning.set(false);
  }

  @Override
  public void resumePreview() {
    // The preview restarts only when it is stopped; if startPreview throws, the flag stays false.
    if (uvcCamera != null && !previewRunning.get()) {
      try {
        uvcCamera.startPreview();
        previewRunning.set(true);
      } catch (Exception ignored) {
      }
    }
  }

  @Override
  public void setDescriptionWhileRecording(
      @NonNull MethodChannel.Result result, @NonNull String cameraName) {
    result.success(null);
  }

  @Override
  @Nullable
  public Map<String, Object> getFrameData() {
    byte[] frame = latestFrame;
    if (frame == null) return null;
    Log.d(TAG, "getFrameData: width=" + currentPreviewWidth + ", height=" + currentPreviewHeight + ", frameLength=" + frame.length + ", expectedNv21Length=" + (currentPreviewWidth * currentPreviewHeight * 3 / 2));
    // Conversion uses the current preview size, so the frame must have been captured at that size.
    return FrameBufferUtils.nv21ToPlatformData(frame, currentPreviewWidth, currentPreviewHeight);
  }

  @Override
  public void dispose() {
    // selectedDevice is cleared first, so a later onConnect, onDetach, onDisconnect or onCancel no
    // longer matches and does not reopen or report anything.
    pendingOpen = false;
    selectedDevice = null;
    stopImageStream();
    releaseRecorder();
    releaseCamera();
    if (usbMonitor != null) {
      try {
        // Destroying the monitor ends its callbacks; errors are ignored so super.dispose still
        // runs.
        usbMonitor.destroy();
      } catch (Exception ignored) {
      }
    }
    super.dispose();
  }

  private void ensureMonitorRegistered() {
    if (monitorRegistered.get()) return;
    try {
      usbMonitor.register();
      monitorRegistered.set(true);
    } catch (Exception e) {
      Log.w(TAG, "Unable to register USB monitor.", e);
    }
  }

  private boolean ensurePreviewReady(@NonNull MethodChannel.Result result) {
    // Reports cameraNotFound to Dart and returns false so the caller can return at once.
    if (uvcCamera == null || !previewRunning.get()) {
      result.error("cameraNotFound", "USB camera is not open yet.", null);
      return false;
    }
    return true;
  }

  @Nullable
  private UsbDevice resolveDevice(@Nullable String name) {
    if (name == null) return null;
    UsbDevice cached = deviceIndex.get(name);
    if (cached != null) {
      return cached;
    }

    UsbManager usbManager =
        (UsbManager) activity.getSystemService(android.content.Context.USB_SERVICE);
    if (usbManager == null) return null;
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      if (!isUsbCamera(device)) continue;
      String key = USBMonitor.getDeviceKeyName(device);
      if (name.equals(key)) {
        deviceIndex.put(name, device);
        return device;
      }
    }
    return null;
  }

  private void openDevice(@Nullable UsbDevice device) {
    // If the monitor returns no control block, openCameraInternal returns without opening anything
    // or sending an event.
    USBMonitor.UsbControlBlock ctrlBlock = usbMonitor.openDevice(device);
    openCameraInternal(device, ctrlBlock);
  }

  private void openCameraInternal(
      @Nullable UsbDevice device, @Nullable USBMonitor.UsbControlBlock ctrlBlock) {
    if (ctrlBlock == null || device == null) return;
    try {
      // Releasing first means a reopen never leaves the previous UVCCamera running.
      releaseCamera();
      this.selectedDevice = device;
      this.controlBlock = ctrlBlock;

      uvcCamera = new UVCCamera();
      uvcCamera.open(ctrlBlock);
      // Sets currentPreviewWidth and currentPreviewHeight, which the texture buffer, the frame
      // callback, capture and the recorder all rely on.
      choosePreviewSize();

      SurfaceTexture surfaceTexture = flutterTextureEntry.surfaceTexture();
      // The texture buffer is sized to the preview so Flutter draws it at that resolution.
      surfaceTexture.setDefaultBufferSize(currentPreviewWidth, currentPreviewHeight);
      uvcCamera.setPreviewTexture(surfaceTexture);
      uvcCamera.setFrameCallback(frameCallback, UVCCamera.PIXEL_FORMAT_NV21);
      uvcCamera.setAutoFocus(true);
      uvcCamera.setAutoWhiteBlance(true);
      uvcCamera.startPreview();
      uvcCamera.updateCameraParams();

      // previewRunning is set only after the preview started without throwing. Dart then receives
      // the chosen size with auto exposure and focus.
      previewRunning.set(true);
      pendingOpen = false;
      if (dartMessenger != null) {
        Log.d(TAG, "openCameraInternal: previewWidth=" + currentPreviewWidth + ", previewHeight=" + currentPreviewHeight);
        dartMessenger.sendCameraInitializedEvent(
            currentPreviewWidth,
            currentPreviewHeight,
            ExposureMode.auto,
            FocusMode.auto,
            false,
            false);
      }
    } catch (Exception e) {
      // Any failure while opening releases the partly opened camera and sends the exception
      // message to Dart as an error event.
      pendingOpen = false;
      releaseCamera();
      if (dartMessenger != null) {
        dartMessenger.sendCameraErrorEvent(e.getMessage());
      }
    }
  }

  /**
   * Runs for each preview frame. It copies the buffer into a new array, stores it as latestFrame,
   * converts it, and posts it to the stream sink on the main thread, where EventSink calls must be
   * made.
   */
  private final IFrameCallback frameCallback =
      new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame) {
          if (frame == null || uvcCamera == null) return;
          int frameCapacity = frame.capacity();
          byte[] nv21 = new byte[frameCapacity];
          ((Buffer) frame).position(0);
          frame.get(nv21);

          // Validar tamaño del frame según la resolución
          int expectedLen = currentPreviewWidth * currentPreviewHeight * 3 / 2;
          // A length mismatch is only logged; the frame is still stored and forwarded.
          if (frameCapacity != expectedLen) {
            Log.w(TAG, "onFrame: width=" + currentPreviewWidth + ", height=" + currentPreviewHeight + ", frameCapacity=" + frameCapacity + ", expectedNv21Length=" + expectedLen);
          }

          latestFrame = nv21;
          Map<String, Object> data =
              FrameBufferUtils.nv21ToPlatformData(nv21, currentPreviewWidth, currentPreviewHeight);
          // The sink is read once because onCancel or stopImageStream may clear the field during
          // this callback.
          EventChannel.EventSink sink = imageStreamSink;
          if (data != null && sink != null && imageStreamRunning.get()) {
            mainHandler.post(() -> sink.success(data));
          }
        }
      };

  /**
   * The preset gives the target size. The supported sizes are queried, and if that list is empty
   * the getSupportedSizeList(0) variant is tried, with errors in both ignored.
   */
  private void choosePreviewSize() {
    int targetWidth = resolutionPresetToWidth(resolutionPreset);
    int targetHeight = resolutionPresetToHeight(resolutionPreset);
    List<android.util.Size> supportedSizes = new ArrayList<>();
    if (uvcCamera != null) {
      try {
        for (Size s : uvcCamera.getSupportedSizeList()) {
          supportedSizes.add(new android.util.Size(s.width, s.height));
        }
      } catch (Exception ignored) {
      }
      if (supportedSizes.isEmpty()) {
        try {
          for (Size s : uvcCamera.getSupportedSizeList(0)) {
            supportedSizes.add(new android.util.Size(s.width, s.height));
          }
        } catch (Exception ignored) {
        }
      }
    }
    // With no supported sizes, the target size itself is used.
    android.util.Size best = chooseBestSize(supportedSizes, targetWidth, targetHeight);
    currentPreviewWidth = best.getWidth();
    currentPreviewHeight = best.getHeight();
    Log.d(TAG, "choosePreviewSize: targetWidth=" + targetWidth + ", targetHeight=" + targetHeight + ", chosenWidth=" + currentPreviewWidth + ", chosenHeight=" + currentPreviewHeight + ", supportedCount=" + supportedSizes.size());
    try {
      // setPreviewSize is tried with 1 as its fifth argument, then with 0. A second failure throws
      // IllegalStateException, which openCameraInternal catches.
      uvcCamera.setPreviewSize(
          currentPreviewWidth,
          currentPreviewHeight,
          DEFAULT_MIN_FPS,
          DEFAULT_MAX_FPS,
          1,
          1.0f);
    } catch (Exception e) {
      try {
        uvcCamera.setPreviewSize(
            currentPreviewWidth,
            currentPreviewHeight,
            DEFAULT_MIN_FPS,
            DEFAULT_MAX_FPS,
            0,
            1.0f);
      } catch (Exception inner) {
        throw new IllegalStateException("Unable to configure preview size.", inner);
      }
    }
  }

  /**
   * An exact width and height match is returned at once. Otherwise the size with the closest
   * aspect ratio wins, the first one on ties. For target 1280x720 (1.778), 640x480 differs by
   * 0.444 and 1920x1080 by 0, so 1920x1080 is chosen.
   */
  private android.util.Size chooseBestSize(
      List<android.util.Size> supportedSizes, int targetWidth, int targetHeight) {
    if (supportedSizes.isEmpty()) {
      return new android.util.Size(targetWidth, targetHeight);
    }
    int bestIndex = 0;
    double bestDelta = Double.MAX_VALUE;
    // The presets never give a height of 0, so this division is defined.
    double targetRatio = targetWidth / (double) targetHeight;
    for (android.util.Size size : supportedSizes) {
      if (size.getWidth() == targetWidth && size.getHeight() == targetHeight) {
        return size;
      }
      double ratio = size.getWidth() / (double) size.getHeight();
      double delta = Math.abs(ratio - targetRatio);
      if (delta < bestDelta) {
        bestDelta = delta;
        bestIndex = supportedSizes.indexOf(size);
      }
    }
    return supportedSizes.get(bestIndex);
  }

  /**
   * Setters follow MediaRecorder's required order: sources, then output format, then encoders and
   * parameters, then output file, then prepare. Audio is added only when enableAudio is set and
   * the microphone permission is granted; the same check is repeated so the source and the encoder
   * agree.
   */
  private void prepareRecorder() throws IOException {
    releaseRecorder();
    recordingFile = File.createTempFile("REC", ".mp4", activity.getCacheDir());
    mediaRecorder = new MediaRecorder();
    if (enableAudio
        && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) {
      mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    }
    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    if (enableAudio
        && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) {
      mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      mediaRecorder.setAudioEncodingBitRate(128000);
      mediaRecorder.setAudioSamplingRate(44100);
    }
    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    // Video is H.264 at 6 Mbit/s and the recorder's frame size is the preview size. Audio, when
    // present, is AAC at 128 kbit/s and 44.1 kHz.
    mediaRecorder.setVideoEncodingBitRate(6_000_000);
    mediaRecorder.setVideoFrameRate(DEFAULT_MAX_FPS);
    mediaRecorder.setVideoSize(currentPreviewWidth, currentPreviewHeight);
    mediaRecorder.setOutputFile(recordingFile.getAbsolutePath());
    mediaRecorder.prepare();
  }

  private void releaseRecorder() {
    // Always clears the recording flag and file, even when no recorder exists. reset and release
    // each ignore their own errors.
    recordingRunning.set(false);
    if (mediaRecorder != null) {
      try {
        mediaRecorder.reset();
      } catch (Exception ignored) {
      }
      try {
        mediaRecorder.release();
      } catch (Exception ignored) {
      }
      mediaRecorder = null;
    }
    recordingFile = null;
  }

  private void releaseCamera() {
    // The stale frame is dropped so a picture taken after a reopen cannot use the old camera's
    // data. Each stop step is wrapped separately so one failure does not skip destroy.
    previewRunning.set(false);
    latestFrame = null;
    if (uvcCamera != null) {
      try {
        uvcCamera.stopCapture();
      } catch (Exception ignored) {
      }
      try {
        uvcCamera.stopPreview();
      } catch (Exception ignored) {
      }
      try {
        uvcCamera.destroy();
      } catch (Exception ignored) {
      }
      uvcCamera = null;
    }
    controlBlock = null;
  }

  /**
   * The whole frame is compressed into memory at quality 100, then written to the file. The data
   * must be NV21 at the given width and height.
   */
  static private void saveNv21AsJpeg(byte[] frame, int width, int height, File file)
      throws IOException {
    YuvImage image =
        new YuvImage(frame, ImageFormat.NV21, width, height, null);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      image.compressToJpeg(new Rect(0, 0, width, height), 100, output);
      try (FileOutputStream stream = new FileOutputStream(file)) {
        stream.write(output.toByteArray());
      }
    } finally {
      output.close();
    }
  }

  private boolean isUsbCamera(@Nullable UsbDevice device) {
    if (device == null) return false;
    // A video device class is accepted directly. For every other class, including miscellaneous
    // and per-interface, any interface of video class qualifies.
    switch (device.getDeviceClass()) {
      case UsbConstants.USB_CLASS_VIDEO:
        return true;
      case UsbConstants.USB_CLASS_MISC:
      case UsbConstants.USB_CLASS_PER_INTERFACE:
        for (int i = 0; i < device.getInterfaceCount(); i++) {
          if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
            return true;
          }
        }
        return false;
      default:
        for (int i = 0; i < device.getInterfaceCount(); i++) {
          if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
            return true;
          }
        }
        return false;
    }
  }

  private boolean sameDevice(@NonNull UsbDevice a, @NonNull UsbDevice b) {
    // Compares the vendor id, the product id and the USB device name.
    return a.getVendorId() == b.getVendorId()
        && a.getProductId() == b.getProductId()
        && Objects.equals(a.getDeviceName(), b.getDeviceName());
  }

  /**
   * The presets give low 320x240, medium 640x480, high 1280x720 and ultraHigh 3840x2160, and any
   * other preset 1920x1080. An unparseable name falls back to high. resolutionPresetToHeight must
   * keep the same mapping so the pair matches.
   */
  private int resolutionPresetToWidth(@NonNull String preset) {
    ResolutionPreset value;
    try {
      value = ResolutionPreset.valueOf(preset);
    } catch (Exception ignored) {
      value = ResolutionPreset.high;
    }
    switch (value) {
      case low:
        return 320;
      case medium:
        return 640;
      case high:
        return 1280;
      case ultraHigh:
        return 3840;
      default:
        return 1920;
    }
  }

  /**
   * Mirrors resolutionPresetToWidth, including the fallback to high.
   */
  private int resolutionPresetToHeight(@NonNull String preset) {
    ResolutionPreset value;
    try {
      value = ResolutionPreset.valueOf(preset);
    } catch (Exception ignored) {
      value = ResolutionPreset.high;
    }
    switch (value) {
      case low:
        return 240;
      case medium:
        return 480;
      case high:
        return 720;
      case ultraHigh:
        return 2160;
      default:
        return 1080;
    }
  }
}
