/*
 * Drives the camera plugin's channel from the Dart side, as an app would, against a USB
 * video-class device that Robolectric's UsbManager shadow reports as attached. Each test first
 * runs open(), which calls availableCameras, create and initialize, then answers through the
 * existing permission PendingIntent. The first event on the camera's own channel tells whether
 * opening worked. JUnit builds a new instance per test, so every test gets its own DartSide,
 * activity and device.
 */
package io.flutter.plugins.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import com.dorletra.scales.DartSide;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A USB video-class camera through plugins.flutter.io/camera_android as MainActivity registers it. */
@RunWith(RobolectricTestRunner.class)
public class UvcCameraTest {
  private static final String CAM = "plugins.flutter.io/camera_android";
  private final DartSide dart = new DartSide();
  private final UsbManager usb = dart.activity.getSystemService(UsbManager.class);
  /**
   * Initialized after usb because field initializers run in textual order, so the shadow already
   * reports the device when open() lists cameras.
   */
  private final UsbDevice device = attach();
  /**
   * Filled by DartSide with the calls received on the created camera's channel, in arrival order;
   * the first is the outcome of opening.
   */
  private List<MethodCall> events;

  private UsbDevice attach() {
    // The device class below is miscellaneous, so only this single interface marks the device as
    // video class.
    UsbConfiguration config = new UsbConfiguration(1, "uvc", 0, 0);
    config.setInterfaces(new UsbInterface[] {
        new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0)});
    UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678,
        UsbConstants.USB_CLASS_MISC, 2, 1, "maker", "camera", "1.0",
        new UsbConfiguration[] {config}, "1", false, false, false, false, false)
        .build(new IUsbSerialReader.Default());
    // The second argument false attaches the device without permission, so opening has to ask for
    // it; open(true) grants it later.
    shadowOf(usb).addOrUpdateUsbDevice(d, false);
    return d;
  }

  private static void waitFor(BooleanSupplier done) {
    // Loops until done holds or five seconds pass, then checks done once more, so a timeout fails
    // the test instead of hanging and a condition met on the last pass still counts.
    long end = System.currentTimeMillis() + 5000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) DartSide.idle();
    assertTrue(done.getAsBoolean());
  }

  private DartSide.Reply call(String method, Object arguments) {
    return dart.call(CAM, method, arguments).await();
  }

  /** Lists and creates the camera, initializes it without permission, answers the request. */
  private MethodCall open(boolean grant) throws Exception {
    String name = device.getDeviceName();
    assertEquals(List.of(Map.of("name", name, "lensFacing", "external", "sensorOrientation", 0)),
        call("availableCameras", null).value());
    Map<String, Object> created = call("create",
        Map.of("cameraName", name, "resolutionPreset", "high", "enableAudio", false)).value();
    events = dart.receive(CAM + "/camera" + created.get("cameraId"));
    // initialize replies null at once although permission is still missing; its outcome comes
    // later as an event.
    assertNull(call("initialize", Map.of("imageFormatGroup", "yuv420")).value());
    Context app = dart.activity.getApplicationContext();
    // FLAG_NO_CREATE yields the PendingIntent already registered for this action, or null if there
    // is none, and FLAG_MUTABLE lets the extras given to send fill in the intent that the receiver
    // gets.
    PendingIntent request = PendingIntent.getBroadcast(app, 0,
        new Intent("com.jiangdg.usb.USB_PERMISSION").setPackage(app.getPackageName()),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    if (grant) usb.grantPermission(device);
    request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
    waitFor(() -> !events.isEmpty());
    return events.get(0);
  }

  private static void assertNv21Planes(Object frame) {
    List<?> planes = (List<?>) ((Map<?, ?>) frame).get("planes");
    // For 1280x720 the luma plane holds 921,600 bytes and the single interleaved VU plane half
    // that, 460,800, one V and one U byte per 2x2 pixel block.
    assertEquals(1280 * 720, ((byte[]) ((Map<?, ?>) planes.get(0)).get("bytes")).length);
    byte[] vu = (byte[]) ((Map<?, ?>) planes.get(1)).get("bytes");
    assertEquals(1280 * 720 / 2, vu.length);
    assertEquals("V then U, as the camera sent them", List.of((byte) 160, (byte) 96), List.of(vu[0], vu[1]));
  }

  private static void assertFile(String path, String suffix) {
    assertTrue(path, path.endsWith(suffix) && new File(path).isFile());
  }

  @Test
  public void grantOpensTheCameraAtThePresetSize() throws Exception {
    MethodCall initialized = open(true);
    assertEquals("initialized", initialized.method);
    assertEquals(1280.0, initialized.<Double>argument("previewWidth"), 0);
    assertEquals(720.0, initialized.<Double>argument("previewHeight"), 0);
  }

  @Test
  public void frameDataAndImageStreamCarryNv21Planes() throws Exception {
    open(true);
    // getFrameData stays null until a frame has come in, so the test waits for the first one.
    waitFor(() -> call("getFrameData", null).value() != null);
    assertNv21Planes(call("getFrameData", null).value());
    assertNull(call("startImageStream", null).value());
    List<Object> frames = dart.listen(CAM + "/imageStream");
    waitFor(() -> !frames.isEmpty());
    assertNv21Planes(frames.get(0));
  }

  @Test
  public void picturesAndRecordingsAreWrittenToFiles() throws Exception {
    open(true);
    waitFor(() -> call("getFrameData", null).value() != null);
    assertFile(call("takePicture", null).value(), ".jpg");
    assertNull(call("startVideoRecording", Map.of("enableStream", false)).value());
    assertFile(call("stopVideoRecording", null).value(), ".mp4");
  }

  @Test
  public void settingsAnswerAndAPausedPreviewTakesNoPicture() throws Exception {
    open(true);
    assertNull(call("setFocusMode", Map.of("mode", "locked")).value());
    assertNull(call("setZoomLevel", Map.of("zoom", 1.0)).value());
    assertNull(call("pausePreview", null).value());
    // The reply's message carries the error text: a paused preview is answered like a camera that
    // is not open.
    assertEquals("USB camera is not open yet.", call("takePicture", null).message);
  }

  private void detach() {
    shadowOf(usb).removeUsbDevice(device);
    dart.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
        .putExtra(UsbManager.EXTRA_DEVICE, device));
  }

  @Test
  public void detachClosesTheCameraAndItsNameNoLongerInitializes() throws Exception {
    open(true);
    detach();
    waitFor(() -> events.size() >= 3);
    assertEquals("camera_closing", events.get(1).method);
    assertEquals("error", events.get(2).method);
    assertEquals("The USB camera was disconnected.", events.get(2).argument("description"));
    // The create reply is not checked; only initialize must fail once the device is gone from
    // UsbManager.
    call("create", Map.of("cameraName", device.getDeviceName(), "resolutionPreset", "high"));
    assertEquals("USB camera not found.", call("initialize", Map.of()).message);
  }

  @Test
  public void deniedPermissionSendsAnErrorAndDisposeEndsTheCamera() throws Exception {
    MethodCall denied = open(false);
    assertEquals("USB camera permission was denied.", denied.argument("description"));
    assertNull(call("dispose", null).value());
    detach();
    // Twenty idle passes give a late event time to arrive; after dispose the detach must add none,
    // leaving only the denial.
    for (int i = 0; i < 20; i++) DartSide.idle();
    assertEquals(1, events.size());
  }
}
