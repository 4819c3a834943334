/*
 * Implements the handler by forwarding each call to the HprtFreshAI SDK, which keeps its own
 * last-recognition and studied-record state. Recognition arrays from the SDK are converted element
 * by element to Long, or become an empty array when the SDK returns null. Unlike the JNA back end,
 * ids here travel as Int.
 */
package com.dorletra.scales

import android.util.Log
import com.EVBELOR.FreshAI.HprtFreshAI
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AncientAiMethodCallHandler :AiMethodCallHandler(){
    override fun init(path:String): Int {
        Log.d("AI Channel","init $path" )
        // The SDK's init code is returned unchanged.
        return HprtFreshAI.Init(path);
    }
    override fun aiActive(md5:String):Boolean{
        // Registers with the md5 string and returns the SDK's verdict.
        val result  =  HprtFreshAI.AIRegister(md5)
        Log.d("AI Channel","aiActive $md5 $result" )

        return result;
    }
    override fun nv21BufferRecognize(buffer: ByteArray, width: Int, height: Int): LongArray {
        Log.d("AI Channel","start HprtFreshAI.AIResultNV21" )

        val result = HprtFreshAI.AIResultNV21(buffer,width,height)
        Log.d("AI Channel","end HprtFreshAI.AIResultNV21" )

        val values =  result?.map { it.toLong() }?.toLongArray() ?: longArrayOf()
        Log.d("AI Channel","HprtFreshAI.AIResultNV21: ${values.size}" )

        return  values;
    }

    override fun study(identity: Int): Long {
        // Studies the SDK's own last recognition under identity and widens its code to Long.
        val result  =  HprtFreshAI.AIStudyLastResult(identity).toLong()
        Log.d("AI Channel","study $identity $result" )

        return result
    }

    override fun deleteStudy(call: MethodCall, result: MethodChannel.Result) {
        // The argument is read as an Int; with no argument nothing is deleted, yet the reply is
        // still 1.
        val  index:Int?=  call.arguments<Int>()
        if(index!=null){
           HprtFreshAI.AIStudyDel(index);
        }

        result.success(1)
    }

    override fun deleteStudyFeatures(identities: LongArray) {
        Log.d("AI Channel","deleteStudyFeatures ${identities.joinToString()}" )
        // The SDK deletes one studied id at a time and takes it as Int.
        identities.forEach { HprtFreshAI.AIStudyDel(it.toInt()) }
    }

    override fun studyFromFile(
        pluIndex: Int,
        featureBytes: ByteArray,
        imageBytes: ByteArray,
    ): Int {

        Log.d("AI Channel",
            "studyFromFile pluIndex=$pluIndex " +
            "featureBytes=${featureBytes.size} " +
            "imageBytes=${imageBytes.size}")
        // The SDK's return code is passed back unchanged.
        val r =  HprtFreshAI.AIStudyFromFile(pluIndex, featureBytes, imageBytes)
        Log.d("AI Channel", "studyFromFile result=$r")
        return r
    }

    override fun jpgBufferRecognize(buffer: ByteArray): LongArray {
        Log.d("AI Channel","start HprtFreshAI.AIResultJpgSm" )

        // The byte count is passed explicitly alongside the buffer.
        val result = HprtFreshAI.AIResultJpgSm(buffer,buffer.size)
        Log.d("AI Channel","end HprtFreshAI.AIResultJpgSm" )

        val values =  result?.map { it.toLong() }?.toLongArray() ?: longArrayOf()
        Log.d("AI Channel","HprtFreshAI.AIResultNV21: ${values.size}" )


        return  values;
    }

}
