// Stand-in for usb-serial-for-android (not served here): only the members the project calls.
package com.hoho.android.usbserial.driver;

import java.util.List;

/** A driver for one USB device, with its serial ports. */
public interface UsbSerialDriver {
  List<UsbSerialPort> getPorts();
}
