// Stand-in for usb-serial-for-android (not served here): only the members the project calls.
// The only driver here is CDC ACM.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

/** Finds a serial driver for a USB device. */
public class UsbSerialProber {
  public static UsbSerialProber getDefaultProber() {
    return new UsbSerialProber();
  }

  /** A CDC ACM driver for a device with a CDC data interface, else null. */
  public UsbSerialDriver probeDevice(UsbDevice device) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
        return new CdcAcmSerialDriver(device);
      }
    }
    return null;
  }
}
