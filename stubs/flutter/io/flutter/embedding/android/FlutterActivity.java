// Stand-in for the Flutter engine's Android embedding (the engine is a host and is not served here).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.embedding.engine.FlutterEngine;

/** An Activity that makes a FlutterEngine when it is created and lets the app configure it. */
public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {}

  @Nullable
  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
