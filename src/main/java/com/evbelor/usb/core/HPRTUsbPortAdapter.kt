/*
 * Bridges one printer-class USB device to Flutter: a method channel named after the device id
 * handles open, close and write, and the same name plus /stream carries bytes read from the
 * device. open claims every interface and keeps the IN and OUT endpoints of printer-class
 * interfaces. It then starts a background loop that polls the IN endpoint and posts each non-empty
 * read to the main thread for the event sink. write sends on the OUT endpoint in packet-sized
 * pieces under one overall time budget. close clears the connection and endpoints, which ends the
 * read loop's condition, and interrupts the thread.
 */
package com.evbelor.usb.core

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.blankj.utilcode.util.ThreadUtils

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlin.concurrent.thread

class HPRTUsbPortAdapter(
    private val mUsbManager: UsbManager,
    private val mUsbDevice: UsbDevice,
    private val mMessenger: BinaryMessenger
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Set by open and cleared by close; the read thread and write threads read it, each checking
     * for null first.
     */
    private var mConnection: UsbDeviceConnection? = null
    /**
     * The last OUT endpoint found on a printer-class interface; write refuses to run while it is
     * null.
     */
    private var mOutEndpoint: UsbEndpoint? = null
    /**
     * The last IN endpoint found on a printer-class interface; the read loop runs only while this
     * and the connection are non-null.
     */
    private var mInEndpoint: UsbEndpoint? = null
    private var mThread: Thread? = null
    private val TAG = "HPRTUsbPortAdapter"
    val methodChannelName = "hprt_usb_core/UsbSerialPortAdapter/${mUsbDevice.deviceId}"
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Null until Dart listens and again after cancel; reads arriving then are dropped by the safe
     * call.
     */
    private var mEventSink: EventChannel.EventSink? = null

    init {
        // Registering in init makes the channels answer as soon as the adapter is built, before
        // open.
        MethodChannel(mMessenger, methodChannelName).setMethodCallHandler(this)
        EventChannel(mMessenger, "$methodChannelName/stream").setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        mEventSink = events
    }

    override fun onCancel(arguments: Any?) {
        mEventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "close" -> result.success(close())
            "open" -> result.success(open())
            "write" -> {
                // A missing data argument throws here, before any write thread starts.
                val data = call.argument<ByteArray>("data")!!
                // A null timeout makes write fall back to its 5000 ms default.
                val timeout = call.argument<Int>("timeout")
                // bulkTransfer blocks, so writing runs off the main thread. The reply is true only
                // when every byte was sent; the log tells why a write failed.
                Thread {
                    val written = write(data, timeout)
                    ThreadUtils.runOnUiThread { result.success(written) }
                }.start()
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Returns false when the device cannot be opened or lacks a printer-class IN or OUT endpoint,
     * and true once the read thread is started.
     */
    private fun open(): Boolean {
        mConnection = this.mUsbManager.openDevice(this.mUsbDevice)
        if (mConnection == null) {
            Log.d(TAG, "open device fail")
            return false
        }
        for (i in 0 until this.mUsbDevice.interfaceCount) {
            val intf = this.mUsbDevice.getInterface(i)
            // The claim result is only logged; a failed claim does not stop the endpoint search.
            val claimed = this.mConnection!!.claimInterface(intf, true)
            Log.d(TAG, "claimInterface result: $claimed")
            for (j in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(j)
                // When several printer-class endpoints share a direction, the last one in
                // iteration order wins.
                if (UsbConstants.USB_CLASS_PRINTER == intf.interfaceClass) {
                    if(ep.direction== UsbConstants.USB_DIR_OUT) {
                        this.mOutEndpoint = ep
                    }
                }
                if (UsbConstants.USB_CLASS_PRINTER == intf.interfaceClass){
                    if(ep.direction== UsbConstants.USB_DIR_IN){
                        this.mInEndpoint = ep
                    }
                }

            }
        }
        // Both directions are required; otherwise no read thread is started, the connection is
        // closed and open reports false.
        if (mOutEndpoint != null&&this.mInEndpoint!=null) {
            Log.d(TAG, "open device success")
            mThread = thread {
                try {
                    while(mConnection!=null && mInEndpoint!=null) {
                        // An interrupt during sleep throws from it; the check below catches one
                        // set just after.
                        Thread.sleep(10)
                        if (Thread.currentThread().isInterrupted) throw InterruptedException()
                        // A fresh buffer per read, because the posted lambda slices it later on
                        // the main thread, and a reused buffer could be overwritten by then.
                        val outData = ByteArray(1024)
                        // Waits up to 5000 ms; zero or negative results are not forwarded and the
                        // loop tries again.
                        val bytesRead = mConnection!!.bulkTransfer(mInEndpoint, outData, outData.size, 5000)
                        if (bytesRead > 0){
                            mHandler.post {
                                mEventSink?.success(outData.sliceArray(0 until bytesRead))
                            }
                        }
                    }
                } catch (e: InterruptedException) {
                    Log.w(TAG, "read thread Interrupted")
                } catch (e: Exception) {
                    Log.w(TAG, "read error: $e")
                }
            }
            return true
        } else {
            Log.d(TAG, "find outpoint and inendpoint fail")
            // Resets the connection and any endpoint that was found, so a later open starts clean.
            close()
            return false
        }
    }

    /**
     * Returns true every time, including when nothing was open.
     */
    private fun close(): Boolean {
        mConnection?.close()
        mConnection = null
        mOutEndpoint = null
        mInEndpoint = null
        mThread?.interrupt()
        mThread = null
        return true
    }

    private fun write(data: ByteArray, baseTimeoutInMS: Int? = null): Boolean {
        if (this.mConnection == null || this.mOutEndpoint == null) {
            Log.w(TAG, "USB connection or endpoint not initialized")
            return false
        }

        // With a 64-byte packet size, 150 bytes go out as 64, 64 and 22.
        val chunkSize = mOutEndpoint!!.maxPacketSize // 使用端点的最大包大小
        val startTime = SystemClock.elapsedRealtime()
        val timeout = baseTimeoutInMS ?: 5000

        var offset = 0
        while (offset < data.size) {
            val remaining = data.size - offset
            val currentChunk = minOf(chunkSize, remaining)

            try {
                // The timeout covers the whole write, not each chunk: with 5000 ms and 3000
                // already spent, the next chunk gets 2000 ms.
                val elapsed = (SystemClock.elapsedRealtime() - startTime).toInt()
                val remainingTimeout = timeout - elapsed

                if (remainingTimeout < 0) {
                    return false
                }

                // This overload sends currentChunk bytes starting at offset inside data, so no
                // chunk copy is made.
                val transferred  = mConnection!!.bulkTransfer(
                    mOutEndpoint,
                    data,
                    offset ,
                    currentChunk,
                    remainingTimeout
                )

                if (transferred  < 0) {
                    Log.d(TAG, "传输失败 [代码:${transferred}] 已发送:${offset}/${data.size}")
                    return false
                }

                // Zero is treated as failure, which also stops the loop from spinning without
                // progress.
                if (transferred  == 0) {
                    Log.d(TAG, "超时无响应，当前分块:${currentChunk}字节")
                    return false
                }

                // A short transfer is not an error; offset advances only by what was sent, so the
                // rest goes out in the next pass.
                if (transferred  != currentChunk) {
                    Log.d(TAG, "部分写入 ${transferred}/$currentChunk 字节")
                }

                offset += transferred
            } catch (e: Exception) {
                Log.d(TAG, "传输异常: ${e.javaClass.simpleName} - ${e.message}")
                return false
            }
        }

        val elapsed = SystemClock.elapsedRealtime() - startTime
        Log.d(TAG, "成功发送 ${data.size} 字节，耗时 ${elapsed}ms")
        return true
    }
}
