// Stand-in for usb-serial-for-android (not served here): only the members the project calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import java.io.IOException;

/** One serial port of a USB device. */
public interface UsbSerialPort {
  void open(UsbDeviceConnection connection) throws IOException;

  void close() throws IOException;

  /** Returns the number of bytes read, 0 when none came within timeout ms. */
  int read(byte[] dest, int timeout) throws IOException;

  void write(byte[] src, int timeout) throws IOException;

  /** stopBits 1, 3 (1.5) or 2; parity 0 none, 1 odd, 2 even, 3 mark, 4 space. */
  void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

  void setDTR(boolean value) throws IOException;

  void setRTS(boolean value) throws IOException;
}
