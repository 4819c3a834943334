/*
 * Picks a preview size by pixel area: the largest offered size within a preset's bounds, or the
 * smallest size if none fits.
 */
package io.flutter.plugins.camera.features;

import android.util.Size;
import io.flutter.plugins.camera.features.resolution.ResolutionPreset;
import java.util.Arrays;
import java.util.Comparator;

public class CameraFeatureFactoryImpl {
  /** The largest of sizes within the preset, else the smallest of them. */
  public Size createPreviewSize(Size[] sizes, ResolutionPreset preset) {
    Size[] sorted = sizes.clone();
    Arrays.sort(sorted, Comparator.comparingLong(s -> (long) s.getWidth() * s.getHeight()));
    Size best = sorted[0];
    for (Size s : sorted) {
      // Sizes are ascending by area, so the last fit wins. For example, preset high over 640x480,
      // 1280x720 and 1920x1080 gives 1280x720.
      if (s.getWidth() <= preset.width && s.getHeight() <= preset.height) best = s;
    }
    return best;
  }
}
