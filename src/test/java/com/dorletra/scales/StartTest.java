/*
 * Start-up tests. The activity's hprt_usb_core channel must answer a version call and report
 * unknown methods as not implemented. The application's broadcast receiver must log install and
 * uninstall result extras as errors. PrivilegedWebViewCompat.install must only log when the
 * process is unprivileged, privileged without a WebView package, or already holds a provider.
 */
package com.dorletra.scales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;
import android.util.Log;
import androidx.test.core.app.ApplicationProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void mainActivityRegistersChannelsThatAnswer() {
    DartSide dart = new DartSide();
    assertEquals("Android 15", dart.call("hprt_usb_core", "getPlatformVersion", null).value());
    assertTrue(dart.call("hprt_usb_core", "noSuchMethod", null).notImplemented);
    // App's companion keeps the application context in a static, which must be the very instance
    // Robolectric provides.
    assertSame(ApplicationProvider.getApplicationContext(), App.Companion.getCONTEXT());
  }

  private static List<String> errors(String tag) {
    return ShadowLog.getLogsForTag(tag).stream()
        .filter(l -> l.type == Log.ERROR).map(l -> l.msg).collect(Collectors.toList());
  }

  @Test
  public void appReceiverLogsEachExtraOfBothResultActions() {
    App app = ApplicationProvider.getApplicationContext();
    app.sendBroadcast(new Intent("android.intent.action.SILENTINSTALLRESULT")
        .putExtra("code", 0).putExtra("path", "/data/a.apk"));
    app.sendBroadcast(new Intent("android.intent.action.SILENTUNINSTALLRESULT").putExtra("pkg", "x"));
    // This unrelated action carries an extra but must log nothing, which is why the count is
    // exactly three.
    app.sendBroadcast(new Intent("android.intent.action.OTHER").putExtra("ignored", 1));
    DartSide.idle();
    List<String> logged = errors("MainActivity");
    assertEquals(3, logged.size());
    // The two install extras are checked with contains, so the test doesn't rely on the order of
    // one intent's extras. The uninstall message must come after both.
    assertTrue(logged.contains("INSTALL_PRT_RESULT_ACTION Key=path, content=/data/a.apk"));
    assertTrue(logged.contains("INSTALL_PRT_RESULT_ACTION Key=code, content=0"));
    assertEquals("UNINSTALL_PRT_RESULT_ACTION Key=pkg, content=x", logged.get(2));
  }

  @Test
  public void privilegedWebViewCompatActsOnlyInASystemProcessAndNeverThrows() throws Exception {
    App app = ApplicationProvider.getApplicationContext();
    ShadowLog.clear();
    PrivilegedWebViewCompat.INSTANCE.install(app);
    assertTrue(ShadowLog.getLogsForTag("PrivilegedWebViewCompat").get(0).msg.startsWith("not a privileged"));

    // Privileged, but this host has no WebView package: the failure is logged, not thrown.
    ShadowProcess.setUid(Process.SYSTEM_UID);
    ShadowLog.clear();
    PrivilegedWebViewCompat.INSTANCE.install(app);
    ShadowLog.LogItem failed = ShadowLog.getLogsForTag("PrivilegedWebViewCompat").get(0);
    assertEquals("WebView provider install failed", failed.msg);

    // A provider already in place is left as it is.
    Field field = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
    field.setAccessible(true);
    Object provider = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {field.getType()}, (proxy, method, args) -> null);
    field.set(null, provider);
    try {
      PrivilegedWebViewCompat.INSTANCE.install(app);
      assertSame(provider, field.get(null));
      // The index is 1 because the log isn't cleared before this call, so the earlier failure
      // message is still at index 0.
      assertEquals("WebView provider already installed",
          ShadowLog.getLogsForTag("PrivilegedWebViewCompat").get(1).msg);
    } finally {
      // Resetting the static field keeps the fake provider from reaching any later test in the
      // same class loader.
      field.set(null, null);
    }
  }
}
