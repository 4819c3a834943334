// Stand-in for com.jiangdg.utils.Size of the com.jiangdg USB camera library (not served here).
package com.jiangdg.utils;

/** A frame size a camera offers; its text is WIDTHxHEIGHT. */
public class Size {
  public int width;
  public int height;

  public Size(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public String toString() {
    return width + "x" + height;
  }
}
