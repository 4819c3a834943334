/*
 * Drives the hprt_usb_core plugin through its Dart channels against fake USB devices registered
 * with Robolectric's UsbManager shadow. Dev derives device ids from the device path. Conn records
 * OUT transfer lengths and control transfers, serves IN reads from a queue, and remembers the last
 * connection that claimed an interface. Tests build printers (interface class 7) and serial
 * devices (classes 2 and 10). They check listing, attach and detach events, permission-gated
 * connect, and per-device channels that open, write, stream reads and close.
 */
package com.evbelor.usb.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import androidx.test.core.app.ApplicationProvider;
import com.dorletra.scales.DartSide;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HPRTUsbCorePluginTest.Dev.class, HPRTUsbCorePluginTest.Conn.class})
public class HPRTUsbCorePluginTest {
  /** Robolectric has no native_get_device_id; Android's is bus * 1000 + address. */
  @Implements(UsbDevice.class)
  public static class Dev {
    @Implementation
    protected static int native_get_device_id(String name) {
      // Splitting "/dev/bus/usb/001/002" on "/" gives ["", dev, bus, usb, 001, 002], so p[4]=1 and
      // p[5]=2 give id 1002. A path with fewer parts throws.
      String[] p = name.split("/");
      return Integer.parseInt(p[4]) * 1000 + Integer.parseInt(p[5]);
    }
  }

  /** Robolectric's connection sends every bulk transfer out; here IN ones read writeIncomingData. */
  @Implements(UsbDeviceConnection.class)
  public static class Conn extends ShadowUsbDeviceConnection {
    /**
     * Set on each claimInterface, so after an open the test reaches the connection that channel
     * just claimed.
     */
    static Conn last;
    final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    final List<Integer> chunks = new CopyOnWriteArrayList<>();
    final List<String> control = new CopyOnWriteArrayList<>();
    volatile boolean closed;

    @Implementation
    protected void close() {
      closed = true;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
      last = this;
      return super.claimInterface(intf, force);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint ep, byte[] b, int off, int len, int timeout) {
      // OUT transfers still go to Robolectric's shadow, so getOutgoingDataStream sees their bytes.
      // IN transfers wait on the queue instead.
      if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
        chunks.add(len);
        return super.bulkTransfer(ep, b, off, len, timeout);
      }
      try {
        // The wait lasts up to the caller's timeout, and an empty queue answers -1. A queued array
        // is copied whole at off, so it must fit the caller's buffer.
        byte[] d = incoming.poll(timeout, TimeUnit.MILLISECONDS);
        if (d == null) return -1;
        System.arraycopy(d, 0, b, off, d.length);
        return d.length;
      } catch (InterruptedException e) {
        // The interrupt flag is restored before failure is reported, so the calling thread can
        // still observe it.
        Thread.currentThread().interrupt();
        return -1;
      }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint ep, byte[] b, int len, int timeout) {
      return bulkTransfer(ep, b, 0, len, timeout);
    }

    @Implementation
    @Override
    protected int controlTransfer(int type, int req, int value, int index, byte[] b, int len, int t) {
      // Arrays.toString prints a null buffer as "null", which the serial test expects for requests
      // without data.
      control.add(req + " " + value + " " + index + " " + Arrays.toString(b));
      return super.controlTransfer(type, req, value, index, b, len, t);
    }

    /**
     * Overridden so IN data feeds the queue that the bulkTransfer override reads.
     */
    @Override
    public void writeIncomingData(byte[] data) {
      incoming.add(data);
    }
  }

  // JUnit builds a new instance per test, so each test starts its own activity and sees only the
  // devices it adds.
  private final DartSide dart = new DartSide();
  private final Context app = ApplicationProvider.getApplicationContext();
  private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);

  private static UsbEndpoint ep(int address, int type) {
    // Every endpoint has a 64-byte max packet size. Address bit 0x80 marks IN (0x81, 0x83), type 2
    // is bulk and type 3 is interrupt.
    return new UsbEndpoint(address, type, 64, 0);
  }

  private static UsbInterface intf(int id, int cls, UsbEndpoint... eps) {
    UsbInterface i = new UsbInterface(id, 0, null, cls, 0, 0);
    i.setEndpoints(eps);
    return i;
  }

  private UsbDevice add(int address, boolean permitted, UsbInterface... intfs) {
    UsbConfiguration c = new UsbConfiguration(1, null, 0, 50);
    c.setInterfaces(intfs);
    // Address 2 gives the path /dev/bus/usb/001/002, which Dev turns into id 1002. Vendor 0x20d1
    // is shared, while product id, product name and serial derive from the address.
    UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/00" + address, 0x20d1, address, 0, 0, 0,
        "HPRT", "P" + address, "1.0", new UsbConfiguration[] {c}, "SN" + address,
        false, false, false, false, false)
        .build(new IUsbSerialReader.Default() {
          @Override
          public String getSerial(String pkg) {
            return "SN" + address;
          }
        });
    // permitted sets whether UsbManager reports permission as already granted, which decides
    // whether connect answers at once or waits for a permission broadcast.
    shadowOf(usb).addOrUpdateUsbDevice(d, permitted);
    return d;
  }

  private UsbDevice printer(int address, boolean permitted) {
    // Class 7 is the USB printer class. The first interface has bulk IN and bulk OUT, and the
    // second has only a bulk OUT.
    return add(address, permitted, intf(0, 7, ep(0x81, 2), ep(0x02, 2)), intf(1, 7, ep(0x03, 2)));
  }

  private UsbDevice serial(int address) {
    // Class 2 (communications) with an interrupt IN, then class 10 (CDC data) with bulk IN and
    // OUT, as a CDC serial adapter presents itself.
    return add(address, true, intf(0, 2, ep(0x83, 3)), intf(1, 10, ep(0x81, 2), ep(0x02, 2)));
  }

  private DartSide.Reply connect(Object id, Map<String, Object> serialPortParams) {
    return serialPortParams == null
        ? dart.call("hprt_usb_core", "connectById", Map.of("id", id))
        : dart.call("hprt_usb_core", "connectById", Map.of("id", id, "serialPortParams", serialPortParams));
  }

  private void permissionAnswer(UsbDevice device, boolean granted) {
    // Stands in for the system's permission result: the broadcast is limited to this package and
    // carries the device and the grant.
    app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").setPackage(app.getPackageName())
        .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
  }

  /** IN bytes reach the stream; after close the read loop takes no more. */
  private void assertReadsUntilClose(String channel, List<Object> stream, Conn conn) throws Exception {
    conn.writeIncomingData(new byte[] {1, 2, 3});
    // The first event is awaited for up to 100 idles of about 10 ms each, roughly one second.
    for (int i = 0; i < 100 && stream.isEmpty(); i++) DartSide.idle();
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) stream.get(0));
    assertEquals(true, dart.call(channel, "close", null).value());
    // After close, a queued byte must stay in the queue. A size of 1 after 100 ms shows no IN
    // transfer took it.
    conn.writeIncomingData(new byte[] {4});
    Thread.sleep(100);
    assertEquals(1, conn.incoming.size());
  }

  @Test
  public void listDevicesListsAllOrThoseWithTheInterfaceClassOnce() {
    printer(2, true);
    serial(3);
    // Unfiltered, both devices are listed. Filtered by interfaceClass 7, only the printer is
    // listed, and once, even though both its interfaces are class 7.
    assertEquals(2, ((List<?>) dart.call("hprt_usb_core", "listDevices", null).value()).size());
    List<?> printers = dart.call("hprt_usb_core", "listDevices", Map.of("interfaceClass", 7)).value();
    assertEquals(List.of(Map.of("id", 1002, "port", "/dev/bus/usb/001/002", "vid", 0x20d1, "pid", 2,
        "manufacturerName", "HPRT", "productName", "P2", "serialNumber", "SN2")), printers);
  }

  @Test
  public void usbEventsSendPrinterAttachesAndAllDetachesWhileListened() {
    List<Object> events = dart.listen("hprt_usb_core/usb_events");
    // Both devices are attached, but only the printer's attach produces an event. The serial
    // device's detach (id 1003) still does.
    for (UsbDevice d : new UsbDevice[] {printer(2, true), serial(3)}) {
      app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
    }
    app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
        .putExtra(UsbManager.EXTRA_DEVICE, usb.getDeviceList().get("/dev/bus/usb/001/003")));
    DartSide.idle();
    assertEquals(2, events.size());
    assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, ((Map<?, ?>) events.get(0)).get("event"));
    assertEquals(1002, ((Map<?, ?>) events.get(0)).get("id"));
    assertEquals(UsbManager.ACTION_USB_DEVICE_DETACHED, ((Map<?, ?>) events.get(1)).get("event"));
    assertEquals(1003, ((Map<?, ?>) events.get(1)).get("id"));
    // After cancel, a further detach adds no event, so the count stays at two.
    dart.call("hprt_usb_core/usb_events", "cancel", null);
    app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
        .putExtra(UsbManager.EXTRA_DEVICE, usb.getDeviceList().get("/dev/bus/usb/001/002")));
    DartSide.idle();
    assertEquals(2, events.size());
  }

  @Test
  public void connectByIdAnswersAtOnceOrAfterThePermissionReply() {
    printer(2, true);
    UsbDevice three = printer(3, false);
    UsbDevice four = printer(4, false);
    // Device 2 was added with permission, so connect answers at once with that device's channel
    // name.
    assertEquals("hprt_usb_core/UsbSerialPortAdapter/1002", connect("1002", null).value());
    // Devices 3 and 4 lack permission, so both replies wait, and each must complete only on its
    // own device's broadcast.
    DartSide.Reply granted = connect("1003", null);
    DartSide.Reply other = connect("1004", null);
    assertFalse(granted.done);
    permissionAnswer(three, true);
    assertEquals("hprt_usb_core/UsbSerialPortAdapter/1003", granted.await().value());
    assertFalse("1004 waits for its own reply", other.done);
    permissionAnswer(four, false);
    assertEquals("Failed to acquire permissions.", other.await().message);
    // Ids are sent as strings, and an unknown id errors at once with the id in the message.
    assertEquals("No device found with id 9", connect("9", null).message);
  }

  @Test
  public void printerChannelWritesInPacketsStreamsReadsAndCloses() throws Exception {
    printer(2, true);
    // Device 4 has a printer-class interface with only an OUT endpoint, and opening its channel
    // answers false.
    add(4, true, intf(0, 7, ep(0x02, 2)));
    assertEquals(false, dart.call(connect("1004", null).value(), "open", null).value());
    String channel = connect("1002", null).value();
    List<Object> stream = dart.listen(channel + "/stream");
    byte[] data = new byte[150];
    Arrays.fill(data, (byte) 7);
    assertEquals("not open", false, dart.call(channel, "write", Map.of("data", data)).await().value());
    assertEquals(true, dart.call(channel, "open", null).value());
    Conn conn = Conn.last;
    // With 64-byte packets, a 150-byte write arrives as transfers of 64, 64 and 22 bytes.
    assertEquals(true, dart.call(channel, "write", Map.of("data", data, "timeout", 1000)).await().value());
    assertEquals(List.of(64, 64, 22), conn.chunks);
    // The outgoing stream keeps the bytes in order, so the 150 bytes read back equal the data.
    assertArrayEquals(data, conn.getOutgoingDataStream().readNBytes(150));
    assertReadsUntilClose(channel, stream, conn);
  }

  @Test
  public void serialChannelSetsTheLineAndCarriesBytesOnlyWithADriver() throws Exception {
    serial(3);
    printer(2, true);
    Map<String, Object> params = Map.of("baudRate", 9600, "dataBits", 8, "stopBits", 1, "parity", 0);
    // Given serial parameters, the printer's channel refuses to open.
    assertEquals(false, dart.call(connect("1002", params).value(), "open", null).value());
    // stopBits 5 makes open fail: it answers false and the connection it claimed is closed.
    String channel = connect("1003", Map.of("baudRate", 9600, "dataBits", 8, "stopBits", 5, "parity", 0)).value();
    assertEquals(false, dart.call(channel, "open", null).value());
    assertTrue("a port that could not be set is closed", Conn.last.closed);
    // Connecting again with valid parameters returns the same channel name, and that name uses the
    // HPRTUsbPortAdapter form rather than UsbSerialPortAdapter.
    assertEquals(channel, connect("1003", params).value());
    assertEquals("hprt_usb_core/HPRTUsbPortAdapter/1003", channel);
    assertEquals("not open", false, dart.call(channel, "write", Map.of("data", new byte[] {5})).await().value());
    List<Object> stream = dart.listen(channel + "/stream");
    assertEquals(true, dart.call(channel, "open", null).value());
    Conn conn = Conn.last;
    // Request 32 (set line coding) carries 9600 as little-endian bytes -128, 37, 0, 0 (0x2580),
    // then stop bits 0 for one, parity 0 and 8 data bits. Request 34 (set control line state)
    // follows with value 1 (DTR) and then 3 (DTR and RTS).
    assertEquals(List.of("32 0 0 [-128, 37, 0, 0, 0, 0, 8]", "34 1 0 null", "34 3 0 null"), conn.control);
    assertEquals(true, dart.call(channel, "write", Map.of("data", new byte[] {5, 6})).await().value());
    assertArrayEquals(new byte[] {5, 6}, conn.getOutgoingDataStream().readNBytes(2));
    assertReadsUntilClose(channel, stream, conn);
  }
}
