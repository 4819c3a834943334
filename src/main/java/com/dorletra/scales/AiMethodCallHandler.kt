/*
 * Contract for the two AI back ends: init with a home path, recognise a frame into a LongArray,
 * study under an identity, and remove studied features; only deleteStudy reads its argument from
 * the raw MethodCall and must reply through result.
 */
package com.dorletra.scales

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

abstract class AiMethodCallHandler {
    abstract fun init(path:String):Int;
    abstract fun study(identity:Int):Long;

    abstract fun deleteStudy(call: MethodCall,result: MethodChannel.Result)
    abstract fun deleteStudyFeatures(identities: LongArray)
    abstract fun aiActive(md5:String):Boolean;
    abstract fun nv21BufferRecognize(buffer:ByteArray, width:Int, height:Int):LongArray
    abstract fun jpgBufferRecognize(buffer:ByteArray):LongArray
    abstract fun studyFromFile(pluIndex:Int, featureBytes:ByteArray, imageBytes:ByteArray):Int

}
