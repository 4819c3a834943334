// Stand-in for the Flutter engine's Android embedding (the engine is a host and is not served here).
// No Dart VM runs: the Dart side is whoever holds getDartExecutor().getDartSide().
package io.flutter.embedding.engine;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.view.TextureRegistry;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final TextureRegistry renderer = new Renderer();
  private final PluginRegistry plugins;

  public FlutterEngine(@NonNull Activity activity) {
    plugins = new PluginRegistry(activity);
  }

  @NonNull
  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  @NonNull
  public TextureRegistry getRenderer() {
    return renderer;
  }

  @NonNull
  public PluginRegistry getPlugins() {
    return plugins;
  }

  /** Attaches each added plugin to the engine and, when it is ActivityAware, to the Activity. */
  public class PluginRegistry {
    private final Activity activity;

    PluginRegistry(Activity activity) {
      this.activity = activity;
    }

    /**
     * Attaches the plugin again when its class was already added, unlike the Flutter engine's
     * registry, which warns and skips it.
     */
    public void add(@NonNull FlutterPlugin plugin) {
      plugin.onAttachedToEngine(
          new FlutterPlugin.FlutterPluginBinding(
              activity.getApplicationContext(), dartExecutor, renderer));
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
      }
    }
  }

  private static class Renderer implements TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();

    @NonNull
    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
      long id = nextId.getAndIncrement();
      SurfaceTexture texture = new SurfaceTexture((int) id);
      return new SurfaceTextureEntry() {
        @NonNull
        @Override
        public SurfaceTexture surfaceTexture() {
          return texture;
        }

        @Override
        public long id() {
          return id;
        }

        // Releases only the SurfaceTexture; Flutter's renderer also unregisters the texture id.
        @Override
        public void release() {
          texture.release();
        }
      };
    }
  }
}
