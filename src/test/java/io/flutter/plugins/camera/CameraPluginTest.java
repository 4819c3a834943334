/*
 * Runs the camera plugin's method channel against two fake cameras: a back one at orientation 90
 * and a front one at 270, each offering 640x480, 1280x720 and 1920x1080. Sensor records the last
 * repeating and still requests and posts a buffer to a request's surfaces on a capture or frame.
 * Planes gives ImageReader images real byte buffers. Tests create camera 0 at preset high, then
 * check events, captures, recording, settings, offsets, zoom, frame delivery, pausing and errors.
 */
package io.flutter.plugins.camera;

import static android.hardware.camera2.CaptureRequest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Handler;
import android.util.Range;
import android.util.Rational;
import android.view.Surface;
import com.dorletra.scales.DartSide;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraPluginTest.Sensor.class, CameraPluginTest.Planes.class})
public class CameraPluginTest {
  private static final String CH = "plugins.flutter.io/camera_android";

  /** The sensor: a still capture, or frame() for the repeating request, fills each target. */
  @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
  public static class Sensor extends ShadowCameraCaptureSessionImpl {
    /**
     * The last request passed to setRepeatingRequest, or null after stopRepeating. Tests read
     * settings and targets from it.
     */
    static CaptureRequest repeating;
    static CaptureRequest still;

    @Implementation
    protected int setRepeatingRequest(CaptureRequest r, CameraCaptureSession.CaptureCallback c, Handler h) {
      // The callback is never invoked, and a fixed sequence id of 1 is returned.
      repeating = r;
      return 1;
    }

    @Implementation
    protected void stopRepeating() {
      repeating = null;
    }

    @Implementation
    protected int capture(CaptureRequest r, CameraCaptureSession.CaptureCallback c, Handler h) {
      still = r;
      // Locking and posting each target surface hands every reader one image, as a sensor capture
      // would.
      for (Surface s : r.getTargets()) s.unlockCanvasAndPost(s.lockCanvas(null));
      return 1;
    }
  }

  /** The frame buffers behind ImageReader images: plane 0 width*height bytes, the others a quarter. */
  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject Image image;

    @Implementation
    protected Object nativeCreatePlanes(int n, int format, long usage) throws Exception {
      // SurfacePlane is a private nested class, so planes are built through its constructor by
      // reflection.
      Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
      Constructor<?> plane = type.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
      plane.setAccessible(true);
      Object[] planes = (Object[]) Array.newInstance(type, n);
      int w = image.getWidth(), h = image.getHeight();
      for (int i = 0; i < n; i++) {
        // Plane 0 has row stride w and w*h bytes, and each other plane has stride w/2. At 1280x720
        // that gives 921600 and 230400 bytes, with pixel stride 1.
        planes[i] = plane.newInstance(image, i == 0 ? w : w / 2, 1, ByteBuffer.allocate(i == 0 ? w * h : w * h / 4));
      }
      return planes;
    }
  }

  private DartSide dart;
  private List<MethodCall> events;

  // These values drive later expectations. The 4000x3000 array and 4x zoom set the crop regions,
  // -6..6 at 1/3 steps gives offsets -2..2, and there is one AE region and no AF regions.
  private static CameraCharacteristics camera(int facing, int orientation) {
    CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics s = shadowOf(c);
    int[][] sizes = {{640, 480}, {1280, 720}, {1920, 1080}};
    StreamConfiguration[] configs = new StreamConfiguration[6];
    StreamConfigurationDuration[] durations = new StreamConfigurationDuration[6];
    // Indices 0-2 and 3-5 each cover the three sizes via i % 3, so both formats list the same
    // sizes, each at a frame duration of 33333333 ns.
    for (int i = 0; i < 6; i++) {
      int format = i < 3 ? 0x22 : ImageFormat.YUV_420_888; // 0x22: the implementation-defined format
      configs[i] = new StreamConfiguration(format, sizes[i % 3][0], sizes[i % 3][1], false);
      durations[i] = new StreamConfigurationDuration(format, sizes[i % 3][0], sizes[i % 3][1], 33333333L);
    }
    s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(configs, durations,
        durations, null, null, null, null, null, null, null, null, null, null, null, null, null, null, true));
    s.set(CameraCharacteristics.LENS_FACING, facing);
    s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
    s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
    s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
    s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
    s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
    s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
    s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
    return c;
  }

  @Before
  public void setUp() {
    dart = new DartSide();
    CameraManager manager = dart.activity.getSystemService(CameraManager.class);
    // Cameras 0 and 1 are added in this order, which is the order availableCameras lists them.
    shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
    shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
  }

  private DartSide.Reply call(String method, Object args) {
    // Every call waits up to five seconds for its reply, since replies may come after the one idle
    // DartSide.call runs.
    return dart.call(CH, method, args).await();
  }

  /** Creates camera 0 at preset high and initializes it. */
  private void open() {
    Map<?, ?> created = call("create", Map.of("cameraName", "0", "resolutionPreset", "high", "enableAudio", true)).value();
    // Events are received on the per-camera channel whose suffix is the id create returned.
    events = dart.receive(CH + "/camera" + created.get("cameraId"));
    call("initialize", Map.of("imageFormatGroup", "yuv420")).value();
    // One more idle delivers the initialized event that DartMessenger posted through its handler.
    DartSide.idle();
  }

  private static void frame() {
    // Posts one buffer to every surface of the current repeating request, so it needs a running
    // preview.
    for (Surface s : Sensor.repeating.getTargets()) s.unlockCanvasAndPost(s.lockCanvas(null));
    DartSide.idle();
  }

  @Test
  public void availableCamerasListsBackAndFrontAndOutputSizesAnswer() {
    assertEquals(List.of(Map.of("name", "0", "lensFacing", "back", "sensorOrientation", 90),
            Map.of("name", "1", "lensFacing", "front", "sensorOrientation", 270)),
        call("availableCameras", null).value());
    open();
    // The YUV sizes come back as one string, in the map's order, each listed once across both
    // cameras.
    assertEquals("[640x480, 1280x720, 1920x1080]", call("getAvailableOutputSizes", null).value());
  }

  @Test
  public void initializeSendsTheInitializedEventWithThePresetSize() {
    open();
    assertEquals("initialized", events.get(0).method);
    // Preset high picks 1280x720 from the three sizes. The point flags match the one AE region and
    // zero AF regions the fake camera declares.
    assertEquals(Map.of("previewWidth", 1280.0, "previewHeight", 720.0, "exposureMode", "auto", "focusMode", "auto",
        "exposurePointSupported", true, "focusPointSupported", false), events.get(0).arguments);
    assertEquals(2, Sensor.repeating.getTargets().size()); // texture and frame reader, not the still reader
  }

  @Test
  public void takePictureWritesAJpgTurnedByTheCaptureOrientation() {
    open();
    String path = call("takePicture", null).value();
    assertTrue(path, path.startsWith(dart.activity.getCacheDir().getPath()) && path.endsWith(".jpg"));
    // A JPEG image has a single plane, so the file holds that plane's 1280 * 720 = 921600 bytes.
    assertEquals(1280 * 720, new File(path).length());
    // Unlocked, the JPEG orientation follows the back sensor's 90. Locked to landscapeRight it
    // becomes 180, and unlocking returns it to 90.
    assertEquals(90, (int) Sensor.still.get(JPEG_ORIENTATION));
    call("lockCaptureOrientation", Map.of("orientation", "landscapeRight")).value();
    call("takePicture", null).value();
    assertEquals(180, (int) Sensor.still.get(JPEG_ORIENTATION));
    call("unlockCaptureOrientation", null).value();
    call("takePicture", null).value();
    assertEquals(90, (int) Sensor.still.get(JPEG_ORIENTATION));
  }

  @Test
  public void recordingGoesOnFromTheOtherCameraAndStopsIntoAnMp4() {
    open();
    assertEquals("setDescriptionWhileRecordingFailed",
        call("setDescriptionWhileRecording", Map.of("cameraName", "1")).code);
    call("startVideoRecording", Map.of("enableStream", true)).value();
    // Recording with a stream adds a third target to the repeating request.
    assertEquals(3, Sensor.repeating.getTargets().size());
    List<Object> stream = dart.listen(CH + "/imageStream");
    frame();
    assertEquals(1, stream.size());
    call("pauseVideoRecording", null).value();
    call("resumeVideoRecording", null).value();
    call("setDescriptionWhileRecording", Map.of("cameraName", "1")).value();
    // After the switch, the repeating request targets camera 1 and keeps the same three targets.
    assertEquals("1", Sensor.repeating.getLogicalCameraId());
    assertEquals(3, Sensor.repeating.getTargets().size());
    String path = call("stopVideoRecording", null).value();
    assertTrue(path, path.startsWith(dart.activity.getCacheDir().getPath()) && path.endsWith(".mp4"));
    // Stopping drops back to the preview's two targets.
    assertEquals(2, Sensor.repeating.getTargets().size());
  }

  @Test
  public void settingsGoIntoTheRepeatingRequest() {
    open();
    call("setFlashMode", Map.of("mode", "torch")).value();
    call("setExposureMode", Map.of("mode", "locked")).value();
    // Point (0.5, 0.5) on the 4000x3000 array gives a 400x300 box centred at 2000,1500, so its
    // corner is 1800,1350, with weight 1000.
    call("setExposurePoint", Map.of("reset", false, "x", 0.5, "y", 0.5)).value();
    call("setFocusMode", Map.of("mode", "locked")).value();
    call("setFocusPoint", Map.of("reset", true)).value();
    assertEquals(FLASH_MODE_TORCH, (int) Sensor.repeating.get(FLASH_MODE));
    // Torch flash leaves the AE mode at plain ON. The paused-preview test shows auto flash
    // changing it.
    assertEquals(CONTROL_AE_MODE_ON, (int) Sensor.repeating.get(CONTROL_AE_MODE));
    assertTrue(Sensor.repeating.get(CONTROL_AE_LOCK));
    assertEquals(new MeteringRectangle(1800, 1350, 400, 300, 1000), Sensor.repeating.get(CONTROL_AE_REGIONS)[0]);
    assertEquals(CONTROL_AF_MODE_AUTO, (int) Sensor.repeating.get(CONTROL_AF_MODE));
    // A reset focus point leaves no AF regions in the request.
    assertNull(Sensor.repeating.get(CONTROL_AF_REGIONS));
  }

  @Test
  public void exposureOffsetIsSteppedAndZoomCropsWithinItsRange() {
    open();
    // Offsets are in EV: the -6..6 step range times 1/3 gives -2..2, with a step of 1/3.
    assertEquals(List.of(-2.0, 2.0, 1 / 3.0), List.of(call("getMinExposureOffset", null).value(),
        call("getMaxExposureOffset", null).value(), call("getExposureOffsetStepSize", null).value()));
    // 0.5 EV is 1.5 steps, which rounds to 2, so the answer is 2 * 1/3 = 2/3 and the request holds
    // 2.
    assertEquals(2 / 3.0, (double) call("setExposureOffset", Map.of("offset", 0.5)).value(), 1e-9);
    assertEquals(2, (int) Sensor.repeating.get(CONTROL_AE_EXPOSURE_COMPENSATION));
    assertEquals(List.of(1f, 4f), List.of(call("getMinZoomLevel", null).value(), call("getMaxZoomLevel", null).value()));
    call("setZoomLevel", Map.of("zoom", 2.0)).value();
    // Zoom 2 halves both sides of the 4000x3000 array around its centre, giving 2000x1500 from
    // 1000,750 to 3000,2250.
    assertEquals(new Rect(1000, 750, 3000, 2250), Sensor.repeating.get(SCALER_CROP_REGION));
    // 4.5 exceeds the max of 4, so the call errors and the previous crop stays.
    assertEquals("zoomOutOfRange", call("setZoomLevel", Map.of("zoom", 4.5)).code);
    assertEquals(new Rect(1000, 750, 3000, 2250), Sensor.repeating.get(SCALER_CROP_REGION));
  }

  @Test
  public void framesGoToGetFrameDataOnceOrToTheImageStream() {
    open();
    // No frame has arrived yet, so there is no frame data.
    assertNull(call("getFrameData", null).value());
    frame();
    frame();
    // Two frames came, yet one map is returned and the next call gets null, so a frame is handed
    // out at most once.
    Map<String, Object> data = call("getFrameData", null).value();
    assertEquals(List.of(1280, 720, ImageFormat.YUV_420_888), List.of(data.get("width"), data.get("height"), data.get("format")));
    assertNull(call("getFrameData", null).value());
    call("startImageStream", null).value();
    List<Object> stream = dart.listen(CH + "/imageStream");
    frame();
    // While streaming, frames go to the stream and not to getFrameData.
    assertEquals(1280, ((Map<?, ?>) stream.get(0)).get("width"));
    assertNull(call("getFrameData", null).value());
    call("stopImageStream", null).value();
    // After stopping, the next frame is kept for getFrameData and the stream gets nothing more.
    frame();
    assertEquals(1, stream.size());
    assertNotNull(call("getFrameData", null).value());
  }

  @Test
  public void pausedPreviewStaysPausedThroughSettingsUntilResumed() {
    open();
    call("pausePreview", null).value();
    // Pausing stops the repeating request, and a setting made meanwhile doesn't restart it.
    // Resuming sends a request that includes the auto flash as CONTROL_AE_MODE_ON_AUTO_FLASH.
    assertNull(Sensor.repeating);
    call("setFlashMode", Map.of("mode", "auto")).value();
    assertNull(Sensor.repeating);
    call("resumePreview", null).value();
    assertEquals(CONTROL_AE_MODE_ON_AUTO_FLASH, (int) Sensor.repeating.get(CONTROL_AE_MODE));
  }

  @Test
  public void callsWithoutACameraAnswerErrors() {
    // Calls before create error with the code IllegalStateException. An unknown preset name errors
    // with the code IllegalArgumentException.
    assertEquals("IllegalStateException", call("initialize", Map.of("imageFormatGroup", "yuv420")).code);
    assertEquals("IllegalArgumentException",
        call("create", Map.of("cameraName", "0", "resolutionPreset", "huge", "enableAudio", false)).code);
    assertEquals("IllegalStateException", call("takePicture", null).code);
    open();
    call("dispose", null).value();
    // After dispose there is no camera, so calls error again.
    assertEquals("IllegalStateException", call("getFrameData", null).code);
  }

  @Test
  public void aDisconnectedCameraSendsTheClosingEvent() {
    open();
    // A disconnect makes camera_closing the second event, after initialized.
    shadowOf(dart.activity.getSystemService(CameraManager.class)).triggerDisconnect();
    DartSide.idle();
    assertEquals("camera_closing", events.get(1).method);
  }
}
