/*
 * Focus states; DartMessenger sends the constant name, such as "auto".
 */
package io.flutter.plugins.camera.features.autofocus;

public enum FocusMode {
  auto,
  locked
}
