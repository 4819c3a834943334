/*
 * JNA binding to the native library aiscale, reached through the companion's INSTANTCE; each
 * method maps by name to a native function, with Kotlin arrays passed as C arrays and
 * LongByReference used as an out-parameter.
 */
package com.dorletra.scales

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference

interface AiDylib:Library{
    companion object{
        /**
         * The library loads when the companion is first touched, and loading throws there if it
         * cannot be found.
         */
        val INSTANTCE:AiDylib = Native.loadLibrary("aiscale",AiDylib::class.java)
    }

    fun AISInit(home:String?)
    fun AISGetFeature(imgPath:String?): Pointer
    fun AISGetFeatureFromNV21(buffer:ByteArray,width:Int,height:Int,saveImage:Boolean): Pointer
    fun AISDBInit( subName:String, recordCount: LongByReference?):Boolean
    fun AISDBAdd( feature: Pointer?, indexes: LongArray?, length: Long)
    fun AISDBSearch(feature: Pointer?, featureCount: Int, searchCount:Int , result:LongArray, confidenceList:FloatArray,resultCount:LongByReference?)
    fun AISDBRemove( indexes:LongArray,length:Long)
    fun AISDBTotalRecords():Long
    fun AISDBSave()

}
