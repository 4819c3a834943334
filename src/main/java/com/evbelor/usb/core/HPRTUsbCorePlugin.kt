/*
 * Exposes Android USB host access to Flutter: a method channel answers listing and connect
 * requests, and an event channel streams attach and detach events. onAttachedToEngine must run
 * first, because it fills the lateinit manager, context and messenger and registers the
 * attach/detach receiver that onDetachedFromEngine later removes. A connect request looks up the
 * device by id. If needed, it asks the user for permission through a one-shot broadcast receiver,
 * then builds a port adapter and replies with that adapter's channel name. Device descriptions
 * sent on either channel are maps built by convert2USBItem.
 */
package com.evbelor.usb.core

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.annotation.NonNull
import androidx.core.content.IntentCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class HPRTUsbCorePlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {
    companion object {
        /**
         * Action name for the permission PendingIntent; the per-request receiver filters on it, so
         * both sides must use this same string.
         */
        val ACTION_USB_PERMISSION: String = "com.android.example.USB_PERMISSION"
        /**
         * These match the system attach and detach broadcast actions, and are also sent to Dart as
         * the "event" value of each event map.
         */
        val ACTION_USB_ATTACHED: String = "android.hardware.usb.action.USB_DEVICE_ATTACHED"
        val ACTION_USB_DETACHED: String = "android.hardware.usb.action.USB_DEVICE_DETACHED"
    }

    private val TAG: String = HPRTUsbCorePlugin::class.java.simpleName
    private lateinit var mMessenger: BinaryMessenger
    private lateinit var mContext: Context
    private lateinit var mChannel: MethodChannel
    private lateinit var mEventChannel: EventChannel
    /**
     * Non-null only between onListen and onCancel; the attach/detach receiver drops events while
     * it is null.
     */
    private var mEventSink: EventSink? = null
    private lateinit var mUsbManager: UsbManager

    /**
     * Registered for the plugin's lifetime; it turns attach and detach broadcasts into maps pushed
     * to the event sink.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        private fun getUsbDeviceFromIntent(intent: Intent): UsbDevice? {
            // Android 13 added the typed getParcelableExtra; older releases only have the untyped,
            // now deprecated form.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(
                    UsbManager.EXTRA_DEVICE, UsbDevice::class.java
                )
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra(
                    UsbManager.EXTRA_DEVICE
                )
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast with no action makes onReceive return at once.
            when (intent.action ?: return) {
                ACTION_USB_ATTACHED -> {
                    Log.d(TAG, "ACTION_USB_ATTACHED")
                    if (mEventSink != null) {
                        // If mEventSink is null, the EventChannel is currently not listened to
                        val usbDevice: UsbDevice = getUsbDeviceFromIntent(intent) ?: run {
                            Log.e(TAG, "ACTION_USB_ATTACHED but no EXTRA_DEVICE")
                            return
                        }
                        // On attach, only devices with at least one printer-class interface are
                        // reported, and once each: a device whose second interface is printer
                        // class sends one event, and the return stops the loop there.
                        for (i in 0 until usbDevice.interfaceCount) {
                            if (usbDevice.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                                val map = convert2USBItem(usbDevice)
                                map["event"] = ACTION_USB_ATTACHED

                                mEventSink!!.success(map)
                                return
                            }
                        }
                    }
                }

                ACTION_USB_DETACHED -> {
                    Log.d(TAG, "ACTION_USB_DETACHED")
                    if (mEventSink != null) {
                        // If mEventSink is null, the EventChannel is currently not listened to
                        val usbDevice: UsbDevice = getUsbDeviceFromIntent(intent) ?: run {
                            Log.e(TAG, "ACTION_USB_DETACHED but no EXTRA_DEVICE")
                            return
                        }
                        // Unlike attach, detach has no interface filter, so every detached device
                        // is reported.
                        val map = convert2USBItem(usbDevice)
                        map["event"] = ACTION_USB_DETACHED

                        mEventSink!!.success(map)
                    }
                }
            }
        }
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.mMessenger = flutterPluginBinding.binaryMessenger
        this.mContext = flutterPluginBinding.applicationContext
        this.mUsbManager = mContext.getSystemService(Context.USB_SERVICE) as UsbManager

        // The event channel name must match the one the Dart side listens on.
        this.mEventChannel = EventChannel(mMessenger, "hprt_usb_core/usb_events")
        this.mEventChannel.setStreamHandler(this)

        val filter = IntentFilter()
        filter.addAction(ACTION_USB_DETACHED)
        filter.addAction(ACTION_USB_ATTACHED)
        this.mContext.registerReceiver(this.usbReceiver, filter)

        this.mChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "hprt_usb_core")
        mChannel.setMethodCallHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventSink?) {
        this.mEventSink = events
    }

    override fun onCancel(arguments: Any?) {
        this.mEventSink = null
    }

    /**
     * Removes the method handler and the attach/detach receiver registered in onAttachedToEngine,
     * so each call must pair with one earlier attach.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        this.mChannel.setMethodCallHandler(null)
        this.mContext.unregisterReceiver(this.usbReceiver)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${android.os.Build.VERSION.RELEASE}")
        } else if (call.method == "listDevices") {
            // A null interfaceClass means no filtering, and listDevices then returns every device.
            val interfaceClass = call.argument<Int>("interfaceClass")
            listDevices(interfaceClass, result)
        } else if (call.method == "connectById") {
            var serialPortParams: HPRTUsbSerialPortParams? = null
            val params = call.argument<Map<String, Any>>("serialPortParams")
            if (params != null) {
                // Values go through Number because the codec can deliver Dart ints as Int or Long.
                // When the map is given, all four keys must be present and numeric, or the cast
                // throws.
                val baudRate = (params["baudRate"] as Number).toInt()
                val dataBits = (params["dataBits"] as Number).toInt()
                val stopBits = (params["stopBits"] as Number).toInt()
                val parity = (params["parity"] as Number).toInt()
                // Without serialPortParams the value stays null, which later selects the plain
                // port adapter instead of the serial one.
                serialPortParams = HPRTUsbSerialPortParams(baudRate, dataBits, stopBits, parity)
            }

            val id = call.argument<String>("id")
            if (id != null) {
                createDevice(id, serialPortParams, result)
            } else {
                result.error(TAG, "No device id given.", null)
            }
        } else {
            result.notImplemented()
        }
    }

    interface AcquirePermissionCallback {
        fun onSuccess(device: UsbDevice)
        fun onFailed(device: UsbDevice)
    }

    private fun createUsbPortAdapter(
        device: UsbDevice,
        serialPortParams: HPRTUsbSerialPortParams?,
        result: Result,
    ) {
        // The adapter object is not kept here; only its methodChannelName goes back to Dart.
        val channelName = if (serialPortParams != null) {
            HPRTUsbSerialPortAdapterPortAdapter(mUsbManager, device, mMessenger, serialPortParams).methodChannelName
        } else {
            HPRTUsbPortAdapter(mUsbManager, device, mMessenger).methodChannelName
        }

        result.success(channelName)
    }

    /**
     * Replies to result later, from the broadcast receiver, once the user has answered the
     * permission dialog.
     */
    private fun startRequestPermission(
        usbDevice: UsbDevice,
        serialPortParams: HPRTUsbSerialPortParams?,
        result: Result,
    ) {
        val callback = object : AcquirePermissionCallback {
            override fun onSuccess(device: UsbDevice) {
                // Uses the captured usbDevice, not the device argument, so the adapter is built
                // for the device the request was made for.
                createUsbPortAdapter(usbDevice, serialPortParams, result)
            }

            override fun onFailed(device: UsbDevice) {
                result.error(TAG, "Failed to acquire permissions.", null)
            }
        }

        // create pending intent used by requestPermission()
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a PendingIntent must declare its mutability; it is mutable so the
            // system can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the broadcast.
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }

        val permissionIntent = Intent(ACTION_USB_PERMISSION).apply {
            try {
                // The package name is read by reflection and set on the intent so the broadcast
                // targets this app; if the lookup throws, the intent keeps no package.
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val packageName = activityThreadClass.getDeclaredMethod("currentPackageName")
                    .invoke(activityThreadClass) as String
                this.setPackage(packageName)
            } catch (e: Exception) {
                // Package name unavailable; the intent is sent without one
            }
        }
        val permissionIntentPending = PendingIntent.getBroadcast(mContext, 0, permissionIntent, flags)

        // setup usbReceiver to receive broadcasts
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // A fresh receiver for each request; inside this method it shadows the class-level
        // usbReceiver.
        val usbReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (ACTION_USB_PERMISSION == intent.action) {
                    // A reply for another device belongs to that device's own pending request.
                    if (IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java) != usbDevice) return
                    Log.e(TAG, "BroadcastReceiver intent arrived, entering sync...")
                    // Unregistering before handling makes this receiver act at most once, so
                    // result is answered only once.
                    mContext.unregisterReceiver(this)
                    // Locking on the plugin serializes the callbacks when several permission
                    // requests finish around the same time.
                    synchronized(this@HPRTUsbCorePlugin) {
                        Log.e(TAG, "BroadcastReceiver in sync")
                        // A missing EXTRA_PERMISSION_GRANTED counts as denied.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            // permission has been granted, create objects
                            callback.onSuccess(usbDevice)
                        } else {
                            Log.d(TAG, "permission denied for device ")
                            callback.onFailed(usbDevice)
                        }
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 added the export flag. RECEIVER_NOT_EXPORTED lets only this app's own
            // broadcasts, including the PendingIntent, reach the receiver.
            mContext.registerReceiver(usbReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED)
        } else {
            mContext.registerReceiver(usbReceiver, filter)
        }

        // request user interactive permission
        mUsbManager.requestPermission(usbDevice, permissionIntentPending)
    }

    private fun createDevice(deviceId: String, serialPortParams: HPRTUsbSerialPortParams?, result: Result) {
        try {
            // Ids arrive from Dart as strings and are matched against deviceId's decimal text,
            // e.g. "1003" matches deviceId 1003; the first match wins.
            val usbDevice: UsbDevice? =
                mUsbManager.deviceList?.values?.firstNotNullOfOrNull { if (it.deviceId.toString() == deviceId) it else null }

            if (usbDevice != null) {
                // Permission is requested only when missing; with permission already held, the
                // adapter is created and answered at once.
                if (!mUsbManager.hasPermission(usbDevice)) {
                    startRequestPermission(usbDevice, serialPortParams, result)
                } else {
                    createUsbPortAdapter(usbDevice, serialPortParams, result)
                }
            } else {
                result.error(TAG, "No device found with id $deviceId", null)
            }
        } catch (e: Exception) {
            // Any exception in the try block, including one from the permission or adapter step,
            // is answered with this same message.
            result.error(TAG, "Could not get USB device list.", null)
        }
    }

    private fun listDevices(interfaceClass: Int?, result: Result) {
        val deviceList = mUsbManager.deviceList
        if (deviceList == null) {
            result.error(TAG, "Could not get USB device list.", null)
            return
        }

        val representedDevices = ArrayList<HashMap<String, Any?>>()
        for (device in deviceList.values) {
            // With no filter, every device is added. With a filter, a device is added once even if
            // several interfaces match, because of the break.
            if (interfaceClass == null) {
                representedDevices.add(convert2USBItem(device))
            } else {
                for (i in 0 until device.interfaceCount) {
                    val inter = device.getInterface(i)
                    if (inter.interfaceClass == interfaceClass) {
                        representedDevices.add(convert2USBItem(device))
                        break
                    }
                }
            }
        }
        // When nothing matches, the reply is an empty list, not an error.
        result.success(representedDevices)
    }

    /**
     * Keys for absent manufacturer, product or serial strings are left out rather than set to
     * null, so Dart must treat them as optional.
     */
    private fun convert2USBItem(device: UsbDevice): HashMap<String, Any?> {
        val info = HashMap<String, Any?>()
        info["id"] = device.deviceId
        info["port"] = device.deviceName
        info["vid"] = device.vendorId
        info["pid"] = device.productId
        device.manufacturerName?.let { info["manufacturerName"] = it }
        device.productName?.let { info["productName"] = it }
        try {
            // getSerialNumber may throw a SecurityException when access to the device is not granted
            device.serialNumber?.let { info["serialNumber"] = it }
        } catch (e: SecurityException) {
            // On failure the serialNumber key is simply omitted and the map is still returned.
            Log.e(TAG, e.toString())
        }
        return info
    }
}
