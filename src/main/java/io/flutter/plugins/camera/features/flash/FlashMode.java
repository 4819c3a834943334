/*
 * Four flash settings, which Dart calls in the tests name as strings like "torch".
 */
package io.flutter.plugins.camera.features.flash;

public enum FlashMode {
  off,
  auto,
  always,
  torch
}
