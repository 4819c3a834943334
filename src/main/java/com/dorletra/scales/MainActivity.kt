/*
 * Sets up the Flutter engine for the app. It adds the USB plugin, then picks a single AI handler
 * for the engine's lifetime. Next it registers ai_channel, whose handler maps each method name to
 * a call on that handler and wraps the result in a reply. The camera plugin is added last.
 */
package com.dorletra.scales

import com.evbelor.usb.core.HPRTUsbCorePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.camera.CameraPlugin

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(HPRTUsbCorePlugin())
        // A device carries one vendor library: aiscale when it loads, else HPRT FreshAI.
        val ai: AiMethodCallHandler = try {
            // Reading this object is what loads the library. If its class or native code cannot be
            // linked, the LinkageError sends control to the fallback handler instead of failing
            // the engine setup.
            AiDylib.INSTANTCE
            AiMethodCallHandlerV2()
        } catch (e: LinkageError) {
            AncientAiMethodCallHandler()
        }
        MethodChannel(flutterEngine.dartExecutor, "ai_channel").setMethodCallHandler { call, result ->
            when (call.method) {
                // The !! throws when Dart sends no argument, so a call without arguments never
                // reaches the handler.
                AiChannelMethod.init -> result.success(ai.init(call.arguments()!!))
                AiChannelMethod.ActiveAI -> result.success(ai.aiActive(call.arguments()!!))
                AiChannelMethod.AIResultNV21 -> {
                    // The start time is taken before recognition. invokeTimestamp is when the call
                    // began, and timeCost is the wall-clock time of recognition alone. For
                    // example, a start of 1000 ms and an end of 1035 ms give a timeCost of 35.
                    val start = System.currentTimeMillis()
                    val value = ai.nv21BufferRecognize(call.argument(AiCameraImageNv21Key.buffer)!!,
                        call.argument<Number>(AiCameraImageNv21Key.width)!!.toInt(),
                        call.argument<Number>(AiCameraImageNv21Key.height)!!.toInt())
                    result.success(mapOf(AIResultNV21ResultKey.invokeTimestamp to start,
                        AIResultNV21ResultKey.timeCost to System.currentTimeMillis() - start,
                        AIResultNV21ResultKey.value to value))
                }
                AiChannelMethod.AIResultJpg -> result.success(ai.jpgBufferRecognize(call.arguments()!!))
                AiChannelMethod.AIStudyLastResult -> result.success(ai.study(call.arguments<Number>()!!.toInt()))
                // This handler is given the call and the result themselves, so it must send the
                // reply on its own.
                AiChannelMethod.AIStudyDel -> ai.deleteStudy(call, result)
                AiChannelMethod.AIStudyDeleteFeatures -> {
                    ai.deleteStudyFeatures(call.arguments()!!)
                    // The deletion returns nothing, so the reply is always null once it completes
                    // without throwing.
                    result.success(null)
                }
                // The PLU index, the feature bytes and the image bytes come as named arguments in
                // a map. Any of them missing throws through the !!.
                AiChannelMethod.AIStudyFromFile -> result.success(ai.studyFromFile(
                    call.argument<Number>("pluIndex")!!.toInt(), call.argument("featureBytes")!!,
                    call.argument("imageBytes")!!))
                else -> result.notImplemented()
            }
        }
        flutterEngine.plugins.add(CameraPlugin())
    }
}
