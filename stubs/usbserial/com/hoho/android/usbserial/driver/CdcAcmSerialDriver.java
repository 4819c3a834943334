// Stand-in for usb-serial-for-android (not served here): a small CDC ACM driver over
// UsbDeviceConnection that does the real transfers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** CDC ACM device: line settings by class requests, data over the data interface's bulk pipes. */
public class CdcAcmSerialDriver implements UsbSerialDriver {
  private static final int REQUEST_TYPE = 0x21;
  private static final int SET_LINE_CODING = 0x20;
  private static final int SET_CONTROL_LINE_STATE = 0x22;

  private final UsbDevice device;
  private final UsbSerialPort port = new CdcAcmSerialPort();

  public CdcAcmSerialDriver(UsbDevice device) {
    this.device = device;
  }

  @Override
  public List<UsbSerialPort> getPorts() {
    return Collections.singletonList(port);
  }

  private class CdcAcmSerialPort implements UsbSerialPort {
    private UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private boolean dtr;
    private boolean rts;

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
      // Opening a second time rescans the interfaces and overwrites the connection here, whereas
      // the library's port throws an IOException when it is already open.
      for (int i = 0; i < device.getInterfaceCount(); i++) {
        UsbInterface intf = device.getInterface(i);
        if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
          controlInterface = intf;
        } else if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) {
          continue;
        }
        if (!connection.claimInterface(intf, true)) {
          throw new IOException("Could not claim interface " + intf.getId());
        }
        for (int j = 0; j < intf.getEndpointCount(); j++) {
          UsbEndpoint ep = intf.getEndpoint(j);
          if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
          if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
            readEndpoint = ep;
          } else {
            writeEndpoint = ep;
          }
        }
      }
      if (readEndpoint == null || writeEndpoint == null) {
        throw new IOException("No bulk endpoints on the CDC data interface");
      }
      this.connection = connection;
    }

    @Override
    public void close() throws IOException {
      UsbDeviceConnection c = checkOpen();
      connection = null;
      c.close();
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
      int n = checkOpen().bulkTransfer(readEndpoint, dest, dest.length, timeout);
      return Math.max(n, 0);
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
      UsbDeviceConnection c = checkOpen();
      int chunk = writeEndpoint.getMaxPacketSize();
      for (int offset = 0; offset < src.length; ) {
        int n = c.bulkTransfer(writeEndpoint, src, offset, Math.min(chunk, src.length - offset), timeout);
        if (n <= 0) {
          throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
        }
        offset += n;
      }
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
        throws IOException {
      byte stop;
      switch (stopBits) {
        case 1: stop = 0; break;
        case 3: stop = 1; break;
        case 2: stop = 2; break;
        default: throw new IllegalArgumentException("Bad stop bits: " + stopBits);
      }
      // Only stop bits are checked in this stub; the library's CDC ACM port also rejects a
      // non-positive baud rate, data bits outside 5 to 8 and an unknown parity with
      // IllegalArgumentException.
      byte[] coding = {
        (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
        stop, (byte) parity, (byte) dataBits
      };
      control(SET_LINE_CODING, 0, coding);
    }

    @Override
    public void setDTR(boolean value) throws IOException {
      dtr = value;
      control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    @Override
    public void setRTS(boolean value) throws IOException {
      rts = value;
      control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    private void control(int request, int value, byte[] data) throws IOException {
      int index = controlInterface != null ? controlInterface.getId() : 0;
      int n = checkOpen().controlTransfer(
          REQUEST_TYPE, request, value, index, data, data == null ? 0 : data.length, 5000);
      if (n < 0) {
        throw new IOException("Control request " + request + " failed: " + n);
      }
    }

    private UsbDeviceConnection checkOpen() throws IOException {
      if (connection == null) throw new IOException("Port not open");
      return connection;
    }
  }
}
