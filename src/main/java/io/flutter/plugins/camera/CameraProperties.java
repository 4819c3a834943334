package io.flutter.plugins.camera;

import android.hardware.camera2.CameraCharacteristics;

/** One camera's name and the characteristics Camera reads. */
interface CameraProperties {
  String getCameraName();

  <T> T get(CameraCharacteristics.Key<T> key);
}
