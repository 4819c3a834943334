package com.dorletra.scales

import com.evbelor.usb.core.HPRTUsbCorePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.camera.CameraPlugin

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(HPRTUsbCorePlugin())
        flutterEngine.plugins.add(CameraPlugin())
    }
}
