/*
 * Implements the handler on the aiscale native library through AiDylib. init must run first,
 * opening the feature database and the engine under the home path. nv21BufferRecognize extracts a
 * feature, keeps its pointer in lastFeaturePointer and searches the database for up to five
 * matches. study then adds that pointer as a new record, so it has an effect only after a
 * recognition. Each add or remove is followed by AISDBSave.
 */
package com.dorletra.scales

import android.icu.text.SimpleDateFormat
import android.util.Log
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Date

class AiMethodCallHandlerV2:AiMethodCallHandler() {

    /**
     * Feature from the latest recognition; study takes and clears it, so a second study without a
     * new frame returns -1.
     */
    var lastFeaturePointer:Pointer? = null
    var home:String =""

    override fun init(path:String): Int {

        this.home = path
        val recordCount = LongByReference()
       // The database init runs inside the log string, before AISInit; both calls get the path
       // with a trailing slash.
       Log.d("AI Channel","AISDBInit ${ AiDylib.INSTANTCE.AISDBInit("${path}/",recordCount)}" )
        AiDylib.INSTANTCE.AISInit(path+"/")
        return 0
    }
    override fun aiActive(md5:String):Boolean{
        return true
    }

    override fun nv21BufferRecognize(buffer: ByteArray, width: Int, height: Int): LongArray {

        val startTime = System.currentTimeMillis()
        val pointer = AiDylib.INSTANTCE.AISGetFeatureFromNV21(buffer, width, height, true)
        lastFeaturePointer = pointer
        val endTime = System.currentTimeMillis()

        Log.d("zzz","get feature: ${endTime-startTime} ms")

        // The search fills at most five candidates, matching searchCount 5 below.
        val indexList = LongArray(5);
        val confidenceList = FloatArray(5);
        val resultCount = LongByReference()
        AiDylib.INSTANTCE.AISDBSearch(pointer,1,5, indexList ,confidenceList,resultCount)
        Log.d("zzz","AISDBSearch: ${System.currentTimeMillis()-endTime} ms" )

        Log.d("zzz","indexList: ${indexList.toList()}")
        Log.d("zzz","confidenceList: ${confidenceList.toList()}")

        // pairs of (index, confidence * 100) for matches above the threshold
        val values =  LongArray(10);

        var index=0
        var matchCount = 0


        // Only the first resultCount.value slots are filled by the search.
        for(i in 0 until resultCount.value){
            val ci = i.toInt()
            // Example: confidences 0.92 and 0.65 keep only the first, giving values starting [idx,
            // 92]; exactly 0.7 is dropped.
            if(confidenceList[ci]>0.7){
                values[index] = indexList[ci]
                values[index+1] = (confidenceList[ci]*100).toLong()
                index=index+2
                matchCount++

            }

        }

        Log.d("zzz","values: ${values.toList()}")


        // Only the filled prefix is copied, so the result holds matchCount (index, percent) pairs
        // and is empty when nothing passes.
        val resultList =  LongArray(matchCount*2);

        for(i in resultList.indices){
            resultList[i] =  values[i]
        }


        return  resultList;
    }

    override fun jpgBufferRecognize(buffer: ByteArray): LongArray {
       return LongArray(0)

    }

    override fun study(identity: Int): Long {
        val feature =lastFeaturePointer
        lastFeaturePointer = null
        if(feature!=null){
            val indexes = LongArray(1);
            val  startTime = System.currentTimeMillis()
            val current = System.currentTimeMillis();
            val dateFormat = SimpleDateFormat("yyyyMMddHHmmssSSS");
            // The record id is the current local time formatted as a 17-digit number, which fits
            // in a Long and is also the return value.
            indexes[0] = dateFormat.format(Date(current)).toLong()
            val index =  indexes[0];
            AiDylib.INSTANTCE.AISDBAdd(feature,indexes,1)
                AiDylib.INSTANTCE.AISDBSave()

            Log.d("AI Channel","index: ${startTime}")
            return index

        }else{
            return  -1

        }

    }

    override fun deleteStudyFeatures(identities: LongArray) {
        Log.d("AI Channel","delete: ${identities}" )

        // All given ids are removed in one native call, then the database is saved.
        AiDylib.INSTANTCE.AISDBRemove(identities,identities.size.toLong())

        AiDylib.INSTANTCE.AISDBSave()
    }
    override fun deleteStudy(call: MethodCall, result: MethodChannel.Result) {
        // This back end reads the argument as a Long; when it is null, nothing is removed.
        val index =  call.arguments<Long>();
        if(index!=null){
            Log.d("AI Channel","delete: ${index}" )

            AiDylib.INSTANTCE.AISDBRemove(longArrayOf(index),1)

            AiDylib.INSTANTCE.AISDBSave()

        }
        // Replies 1 whether or not an index was given.
        result.success(1)
    }

    override fun studyFromFile(pluIndex: Int, featureBytes: ByteArray, imageBytes: ByteArray): Int {
        return -1
    }
}
