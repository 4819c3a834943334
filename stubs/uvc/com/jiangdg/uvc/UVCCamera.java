// Stand-in for com.jiangdg.uvc.UVCCamera of the com.jiangdg USB camera library (not served here):
// a plain device that offers three sizes and, while previewing, sends NV21 frames (moving luma
// bars, a red tint: V 160 and U 96 in NV21's V-U order) from its own thread at the frame rate set.
package com.jiangdg.uvc;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import com.jiangdg.usb.USBMonitor;
import com.jiangdg.utils.Size;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {
  public static final int PIXEL_FORMAT_NV21 = 5;
  private static final List<Size> SIZES =
      Arrays.asList(new Size(640, 480), new Size(1280, 720), new Size(1920, 1080));

  private USBMonitor.UsbControlBlock ctrlBlock;
  private Size previewSize = SIZES.get(0);
  private int frameMillis = 33;
  private SurfaceTexture previewTexture;
  private volatile IFrameCallback frameCallback;
  private Surface captureSurface;
  private Thread previewThread;
  private boolean autoFocus;
  private boolean autoWhiteBalance;
  private int zoom;

  public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
    if (ctrlBlock == null) throw new IllegalArgumentException("no USB connection");
    this.ctrlBlock = ctrlBlock;
  }

  public List<Size> getSupportedSizeList() {
    return new ArrayList<>(SIZES);
  }

  public List<Size> getSupportedSizeList(int type) {
    return getSupportedSizeList();
  }

  public synchronized void setPreviewSize(
      int width, int height, int minFps, int maxFps, int mode, float bandwidth) {
    for (Size size : SIZES) {
      if (size.width == width && size.height == height) {
        previewSize = size;
        frameMillis = 1000 / maxFps;
        return;
      }
    }
    throw new IllegalArgumentException("Unsupported size " + width + "x" + height);
  }

  /**
   * This stub only keeps the texture and never draws a frame into it, unlike the library, which
   * renders the preview onto it.
   */
  public synchronized void setPreviewTexture(SurfaceTexture texture) {
    previewTexture = texture;
  }

  public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
    if (pixelFormat != PIXEL_FORMAT_NV21) throw new IllegalArgumentException("NV21 only");
    frameCallback = callback;
  }

  public synchronized void startPreview() {
    if (ctrlBlock == null) throw new IllegalStateException("Camera is not open");
    if (previewThread != null) return;
    int w = previewSize.width, h = previewSize.height, millis = frameMillis;
    previewThread = new Thread(() -> {
      try {
        for (int n = 0; ; n++) {
          byte[] frame = new byte[w * h * 3 / 2];
          for (int y = 0; y < h; y++) Arrays.fill(frame, y * w, y * w + w, (byte) (y + n));
          for (int i = w * h; i + 1 < frame.length; i += 2) {
            frame[i] = (byte) 160;
            frame[i + 1] = (byte) 96;
          }
          IFrameCallback callback = frameCallback;
          if (callback != null) callback.onFrame(ByteBuffer.wrap(frame));
          Thread.sleep(millis);
        }
      } catch (InterruptedException ignored) {
      }
    }, "UVCCamera");
    previewThread.start();
  }

  public void stopPreview() {
    Thread thread;
    synchronized (this) {
      thread = previewThread;
      previewThread = null;
    }
    if (thread == null) return;
    thread.interrupt();
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * The surface is only kept here and nothing is ever written to it, whereas the library sends
   * frames to it.
   */
  public synchronized void startCapture(Surface surface) {
    captureSurface = surface;
  }

  public synchronized void stopCapture() {
    captureSurface = null;
  }

  /**
   * This setter and the two below only store the value, so the device gets no control request,
   * unlike the library, which applies each setting to the camera.
   */
  public void setAutoFocus(boolean autoFocus) {
    this.autoFocus = autoFocus;
  }

  public void setAutoWhiteBlance(boolean autoWhiteBalance) {
    this.autoWhiteBalance = autoWhiteBalance;
  }

  public void setZoom(int zoom) {
    this.zoom = zoom;
  }

  /** Settings apply as they are set; there is nothing left to send. */
  public void updateCameraParams() {}

  public void destroy() {
    stopPreview();
    synchronized (this) {
      captureSurface = null;
      previewTexture = null;
      ctrlBlock = null;
    }
  }
}
