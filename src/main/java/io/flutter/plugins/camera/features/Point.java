package io.flutter.plugins.camera.features;

/** A point on the preview, each coordinate from 0 to 1. */
public final class Point {
  public final double x;
  public final double y;

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }
}
