/*
 * Static helpers over the system camera manager. One helper builds a map of name, facing and
 * sensor orientation for each camera id the manager reports. The other collects the distinct
 * YUV_420_888 output sizes across all cameras. Both read characteristics per id in the manager's
 * id order and pass CameraAccessException to the caller.
 */
package io.flutter.plugins.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CameraUtils {
  private CameraUtils() {}

  static CameraManager getCameraManager(Context context) {
    return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  static List<Map<String, Object>> getAvailableCameras(Activity activity)
      throws CameraAccessException {
    CameraManager manager = getCameraManager(activity);
    List<Map<String, Object>> cameras = new ArrayList<>();
    for (String id : manager.getCameraIdList()) {
      CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
      // The value is unboxed into an int, so a camera without LENS_FACING would throw
      // NullPointerException here.
      int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
      Map<String, Object> details = new HashMap<>();
      details.put("name", id);
      // Any facing other than front or back, such as LENS_FACING_EXTERNAL, is reported as
      // "external".
      details.put(
          "lensFacing",
          facing == CameraMetadata.LENS_FACING_FRONT
              ? "front"
              : facing == CameraMetadata.LENS_FACING_BACK ? "back" : "external");
      details.put("sensorOrientation", characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
      cameras.add(details);
    }
    return cameras;
  }

  /** The YUV output sizes of all cameras, each once. */
  static List<Size> getAvailableOutputSizes(Activity activity) throws CameraAccessException {
    CameraManager manager = getCameraManager(activity);
    // LinkedHashSet drops sizes already seen on an earlier camera and keeps first-seen order, so
    // two cameras both offering 640x480 yield it once.
    Set<Size> sizes = new LinkedHashSet<>();
    for (String id : manager.getCameraIdList()) {
      StreamConfigurationMap map =
          manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      // A camera with no stream configuration map adds no sizes and doesn't fail.
      if (map != null) sizes.addAll(Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888)));
    }
    return new ArrayList<>(sizes);
  }
}
