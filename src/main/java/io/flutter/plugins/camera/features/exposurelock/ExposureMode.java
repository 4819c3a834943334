/*
 * Exposure states; DartMessenger sends the constant name, such as "locked".
 */
package io.flutter.plugins.camera.features.exposurelock;

public enum ExposureMode {
  auto,
  locked
}
