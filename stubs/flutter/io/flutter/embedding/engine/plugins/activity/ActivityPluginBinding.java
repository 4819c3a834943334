// Stand-in for the Flutter engine's Android embedding (the engine is a host and is not served here).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import androidx.annotation.NonNull;

public class ActivityPluginBinding {
  private final Activity activity;

  public ActivityPluginBinding(@NonNull Activity activity) {
    this.activity = activity;
  }

  @NonNull
  public Activity getActivity() {
    return activity;
  }
}
