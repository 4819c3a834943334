// Stand-in for the Flutter engine's Android embedding (the engine is a host and is not served here).
package io.flutter.view;

import android.graphics.SurfaceTexture;
import androidx.annotation.NonNull;

/** Textures that the engine would draw on screen. */
public interface TextureRegistry {
  @NonNull
  SurfaceTextureEntry createSurfaceTexture();

  interface SurfaceTextureEntry {
    @NonNull
    SurfaceTexture surfaceTexture();

    long id();

    void release();
  }
}
