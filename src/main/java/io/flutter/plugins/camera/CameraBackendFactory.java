/*
 * Single place that chooses the CameraBackend implementation; create always returns a new
 * Camera2Backend for the given activity, messenger and texture registry.
 */
package io.flutter.plugins.camera;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

final class CameraBackendFactory {

  private CameraBackendFactory() {}

  static CameraBackend create(
      Activity activity,
      BinaryMessenger messenger,
      TextureRegistry textureRegistry) {
    return new Camera2Backend(activity, messenger, textureRegistry);
  }
}
