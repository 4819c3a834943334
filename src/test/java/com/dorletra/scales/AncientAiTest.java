/*
 * Expects ai_channel to keep answering without the native library. init still answers 0,
 * activation answers false, recognition of NV21 or JPEG input yields empty id arrays, studying
 * from a file answers -1, and deleting features answers null.
 */
package com.dorletra.scales;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Run by surefire's ancient-ai execution, where libaiscale is not on the JNA path. */
@RunWith(RobolectricTestRunner.class)
public class AncientAiTest {
  @Test
  public void withoutAiscaleFreshAiRefusesActivationAndRecognisesNothing() {
    DartSide dart = new DartSide();
    assertEquals(0, (int) dart.call("ai_channel", "init", "/tmp").value());
    assertEquals(false, dart.call("ai_channel", "ActiveAI", "0123456789abcdef").value());
    Map<String, Object> r = dart.call("ai_channel", "AIResultNV21", AiChannelTest.frame(false)).value();
    assertArrayEquals(new long[0], (long[]) r.get("value"));
    assertArrayEquals(new long[0], (long[]) dart.call("ai_channel", "AIResultJpgBuffer", new byte[] {-1, -40}).value());
    assertEquals(-1, (int) dart.call("ai_channel", "AIStudyFromFile",
        Map.of("pluIndex", 3, "featureBytes", new byte[4], "imageBytes", new byte[4])).value());
    // Deleting ids that were never studied still answers null rather than an error.
    assertEquals(null, dart.call("ai_channel", "AIStudyDeleteFeatures", new long[] {5, 7}).value());
  }
}
