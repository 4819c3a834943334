// Stand-in for com.jiangdg.uvc.IFrameCallback of the com.jiangdg USB camera library (not served here).
package com.jiangdg.uvc;

import java.nio.ByteBuffer;

/** Receives each preview frame, on the camera's own thread. */
public interface IFrameCallback {
  void onFrame(ByteBuffer frame);
}
