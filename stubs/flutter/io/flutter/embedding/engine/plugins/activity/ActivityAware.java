// Stand-in for the Flutter engine's Android embedding (the engine is a host and is not served here).
package io.flutter.embedding.engine.plugins.activity;

import androidx.annotation.NonNull;

/** A plugin that also wants the engine's Activity. */
public interface ActivityAware {
  void onAttachedToActivity(@NonNull ActivityPluginBinding binding);

  void onDetachedFromActivity();
}
