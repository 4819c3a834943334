// Stand-in for com.jiangdg.usb.USBMonitor of the com.jiangdg USB camera library (not served here):
// watches UsbManager's attach, detach and permission broadcasts on a HandlerThreadHandler and
// opens devices.
package com.jiangdg.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import com.jiangdg.utils.HandlerThreadHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class USBMonitor {
  private static final String ACTION_USB_PERMISSION = "com.jiangdg.usb.USB_PERMISSION";

  public interface OnDeviceConnectListener {
    void onAttach(UsbDevice device);

    void onDetach(UsbDevice device);

    void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

    void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

    void onCancel(UsbDevice device);
  }

  /** An opened device: holds its connection until closed. */
  public static final class UsbControlBlock {
    private final UsbDeviceConnection connection;

    UsbControlBlock(UsbDeviceConnection connection) {
      this.connection = connection;
    }
  }

  private final Context context;
  private final UsbManager usbManager;
  private final OnDeviceConnectListener listener;
  private final HandlerThreadHandler handler = HandlerThreadHandler.createHandler("USBMonitor");
  private final Map<String, UsbControlBlock> opened = new ConcurrentHashMap<>();
  private boolean registered;

  private final BroadcastReceiver receiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
          UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
          if (device == null) return;
          String action = intent.getAction();
          if (ACTION_USB_PERMISSION.equals(action)) {
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
              boolean createNew = !opened.containsKey(getDeviceKeyName(device));
              listener.onConnect(device, openDevice(device), createNew);
            } else {
              listener.onCancel(device);
            }
          } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            listener.onAttach(device);
          } else {
            listener.onDetach(device);
            UsbControlBlock block = opened.remove(getDeviceKeyName(device));
            if (block != null) {
              block.connection.close();
              listener.onDisconnect(device, block);
            }
          }
        }
      };

  public USBMonitor(Context context, OnDeviceConnectListener listener) {
    this.context = context;
    this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    this.listener = listener;
  }

  /** Listens for attach, detach and permission answers, then reports the devices attached. */
  public synchronized void register() {
    if (registered) return;
    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
    registered = true;
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      handler.post(() -> listener.onAttach(device));
    }
  }

  public boolean hasPermission(UsbDevice device) {
    return usbManager.hasPermission(device);
  }

  /** Asks the user; the answer arrives as onConnect or onCancel. False when it cannot ask. */
  public boolean requestPermission(UsbDevice device) {
    Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
    try {
      usbManager.requestPermission(
          device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  public UsbControlBlock openDevice(UsbDevice device) {
    return opened.computeIfAbsent(getDeviceKeyName(device), key -> {
      UsbDeviceConnection connection = usbManager.openDevice(device);
      if (connection == null) throw new IllegalStateException("Cannot open USB device " + key);
      return new UsbControlBlock(connection);
    });
  }

  /** The device's path, which names it while it stays attached. */
  public static String getDeviceKeyName(UsbDevice device) {
    return device.getDeviceName();
  }

  public synchronized void destroy() {
    if (registered) context.unregisterReceiver(receiver);
    registered = false;
    for (UsbControlBlock block : opened.values()) block.connection.close();
    opened.clear();
    handler.quit();
  }
}
