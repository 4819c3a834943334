// Stand-in for the Flutter engine's Android embedding (the engine is a host and is not served here).
package io.flutter.embedding.engine.systemchannels;

public class PlatformChannel {
  public enum DeviceOrientation {
    PORTRAIT_UP,
    PORTRAIT_DOWN,
    LANDSCAPE_LEFT,
    LANDSCAPE_RIGHT
  }
}
