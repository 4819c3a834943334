package com.evbelor.usb.core

/**
 * Line settings for a serial port opened through HPRTUsbSerialPortAdapterPortAdapter, in the
 * driver's own values.
 */
data class HPRTUsbSerialPortParams(val baudRate: Int, val dataBits: Int, val stopBits: Int, val parity: Int)
