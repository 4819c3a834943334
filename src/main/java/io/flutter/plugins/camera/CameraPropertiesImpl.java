/*
 * Holds one camera's name and the characteristics the camera manager returned when this object was
 * built. Each key lookup reads that stored snapshot rather than asking the manager again.
 */
package io.flutter.plugins.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

final class CameraPropertiesImpl implements CameraProperties {
  private final String cameraName;
  private final CameraCharacteristics characteristics;

  CameraPropertiesImpl(String cameraName, CameraManager cameraManager)
      throws CameraAccessException {
    this.cameraName = cameraName;
    // If the characteristics can't be read, CameraAccessException surfaces here, before any
    // instance exists.
    this.characteristics = cameraManager.getCameraCharacteristics(cameraName);
  }

  @Override
  public String getCameraName() {
    return cameraName;
  }

  @Override
  public <T> T get(CameraCharacteristics.Key<T> key) {
    return characteristics.get(key);
  }
}
