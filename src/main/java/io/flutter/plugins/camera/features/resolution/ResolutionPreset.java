/*
 * Each constant holds a maximum width and height. max uses Integer.MAX_VALUE for both, so every
 * offered size fits it.
 */
package io.flutter.plugins.camera.features.resolution;

/** The largest preview size each preset allows. */
public enum ResolutionPreset {
  low(320, 240),
  medium(640, 480),
  high(1280, 720),
  veryHigh(1920, 1080),
  ultraHigh(3840, 2160),
  max(Integer.MAX_VALUE, Integer.MAX_VALUE);

  public final int width;
  public final int height;

  ResolutionPreset(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
