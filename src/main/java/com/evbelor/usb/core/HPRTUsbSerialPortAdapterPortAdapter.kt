/*
 * Exposes one USB-serial device to Flutter through a per-device method channel handling open,
 * close and write, plus an event channel at that name plus /stream that delivers received bytes.
 * open finds a driver with the default prober and opens its first port with the given baud rate,
 * data bits, stop bits and parity. It then raises DTR and RTS and starts a thread that reads the
 * port and posts each non-empty chunk to the main thread for the event sink. write hands the whole
 * buffer to the port in one call. close closes the port, clears it and interrupts the reader.
 */
package com.evbelor.usb.core

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.blankj.utilcode.util.ThreadUtils
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.IOException

import kotlin.concurrent.thread

class HPRTUsbSerialPortAdapterPortAdapter(
    private val mUsbManager: UsbManager,
    private val mUsbDevice: UsbDevice,
    private val mMessenger: BinaryMessenger,
    val serialPortParams: HPRTUsbSerialPortParams
) :MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private var driver: UsbSerialDriver? = null
    private var port: UsbSerialPort? = null
    private var mThread: Thread? = null
    private val TAG = "HPRTUsbSerialPortAdapterPortAdapter"
    val methodChannelName = "hprt_usb_core/HPRTUsbPortAdapter/${mUsbDevice.deviceId}"
    private val mHandler = Handler(Looper.getMainLooper())
    private var mEventSink: EventChannel.EventSink? = null
    /**
     * probeDevice returns null for a device without a matching driver, which makes open fail.
     */
    private var prober: UsbSerialProber = UsbSerialProber.getDefaultProber()



    init {
        MethodChannel(mMessenger, methodChannelName).setMethodCallHandler(this)
        EventChannel(mMessenger, "$methodChannelName/stream").setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        Log.d(TAG, "HPRTUsbSerialPortAdapterPortAdapter onListen")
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
                val data = call.argument<ByteArray>("data")!!
                // When timeout is absent, write runs with its default of 0.
                val timeout = call.argument<Int>("timeout")
                // port.write can block, so the write runs on its own thread. The reply tells
                // whether the write went out.
                Thread {
                    val written = if(timeout==null) {
                        write(data)
                    }else{
                        write(data, timeout)
                    }
                    ThreadUtils.runOnUiThread { result.success(written) }
                }.start()
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Returns false when no driver matches, the device cannot be opened, or opening or configuring
     * the port throws; true once the read thread is running.
     */
    private fun open(): Boolean {
        driver = prober.probeDevice(this.mUsbDevice)
        if (driver == null) {
            Log.d(TAG, "get serial driver fail")
            return false
        }

        val connection = this.mUsbManager.openDevice(this.mUsbDevice)
        if (connection == null) {
            Log.d(TAG, "open device fail")
            return false
        }

        try {
            // Only the first port is used; a driver with no ports throws here and takes the
            // failure path below.
            val serialPort = driver!!.ports[0] // 获取第一个端口
            serialPort.open(connection)
            // 配置串口参数
            serialPort.setParameters(
                serialPortParams.baudRate,
                serialPortParams.dataBits,
                serialPortParams.stopBits,
                serialPortParams.parity
            )
            serialPort.setDTR(true)
            serialPort.setRTS(true)
            Log.d(TAG, "open device success")
            // port is set only after open and configuration succeed. If either throws, port stays
            // null, the connection is closed and write does nothing.
            port = serialPort
            // The read thread is started only after port is assigned, because the loop condition
            // checks port.
            mThread = thread {
                try {
                    // The loop ends once close sets port to null, or on interrupt.
                    while(port!=null) {
                        Thread.sleep(10)
                        if (Thread.currentThread().isInterrupted) throw InterruptedException()
                        // A fresh buffer each pass, because the main-thread lambda slices it after
                        // this loop has moved on.
                        val outData = ByteArray(1024)
                        // Waits up to 5000 ms; counts of zero or less are logged but not
                        // forwarded.
                        val bytesRead = port!!.read(outData, 5000)
                        Log.w(TAG, "read: $bytesRead")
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
        } catch (e: Exception) {
            Log.d(TAG, "USB串口打开异常 $e")
            // On this path port and mThread stay unset, so the adapter remains closed.
            connection.close()
            return false
        }
    }

    /**
     * Close errors are swallowed so the fields are still cleared; the result is always true.
     */
    private fun close(): Boolean {
        try {
            port?.close()
        } catch (e: IOException) {
            // Ignore.
        }
        port = null
        mThread?.interrupt()
        mThread = null
        return true
    }

    /**
     * Unlike the printer-class adapter, there is no chunking or elapsed-time budget: the timeout
     * is passed once to the port's own write.
     */
    private fun write(data: ByteArray, baseTimeoutInMS: Int = 0): Boolean {
        // This writes nothing and returns false while port is null, before a successful open or
        // after close, and returns false when the port fails.
        val serialPort = port ?: return false
        return try {
            serialPort.write(data, baseTimeoutInMS)
            true
        } catch (e: IOException) {
            Log.d(TAG, "write error: $e")
            false
        }
    }
}
