/*
 * Robolectric tests of the ai_channel method channel through DartSide. They init with a home
 * folder, recognise synthetic NV21 frames, study the last recognition under an index, and delete
 * studied ids. A frame whose luma runs across must be told apart from one whose luma runs down. A
 * fresh DartSide initialized on the same folder must still recognise what the first instance
 * studied.
 */
package com.dorletra.scales;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiChannelTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** An NV21 frame whose luma is a gradient across (or down) it, with grey chroma. */
  static Map<String, Object> frame(boolean down) {
    int w = 64, h = 48;
    // NV21 stores w*h luma bytes followed by w*h/2 interleaved chroma bytes, so 64x48 gives 3072 +
    // 1536 = 4608 bytes. Filling the chroma tail with 128 makes it neutral grey.
    byte[] b = new byte[w * h * 3 / 2];
    java.util.Arrays.fill(b, w * h, b.length, (byte) 128);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) b[y * w + x] = (byte) (down ? y * 255 / h : x * 255 / w);
    }
    // Width is boxed as an Integer and height as a Long, so the call carries both number types.
    return Map.of("buffer", b, "width", w, "height", (long) h);
  }

  static long[] recognise(DartSide dart, boolean down) {
    Map<String, Object> r = dart.call("ai_channel", "AIResultNV21", frame(down)).value();
    assertTrue((Long) r.get("timeCost") >= 0 && (Long) r.get("invokeTimestamp") > 0);
    return (long[]) r.get("value");
  }

  @Test
  public void studiedFrameIsRecognisedSurvivesARestartAndIsDeleted() {
    String home = folder.getRoot().getPath();
    DartSide dart = new DartSide();
    assertEquals(0, (int) dart.call("ai_channel", "init", home).value());
    assertArrayEquals(new long[0], recognise(dart, false));
    long id = dart.call("ai_channel", "AIStudyLastResult", 1).value();
    long[] found = recognise(dart, false);
    assertEquals(id, found[0]);
    assertTrue(found[1] >= 70);
    assertArrayEquals(new long[0], recognise(dart, true));

    DartSide again = new DartSide();
    again.call("ai_channel", "init", home);
    assertEquals(id, recognise(again, false)[0]);
    assertEquals(1, (int) again.call("ai_channel", "AIStudyDel", id).value());
    assertArrayEquals(new long[0], recognise(again, false));
  }

  @Test
  public void studyNeedsARecognitionAndDeleteFeaturesDropsEachId() {
    DartSide dart = new DartSide();
    dart.call("ai_channel", "init", folder.getRoot().getPath());
    assertEquals(-1L, (long) dart.call("ai_channel", "AIStudyLastResult", 1).value());
    recognise(dart, false);
    long a = dart.call("ai_channel", "AIStudyLastResult", 1).value();
    // A second study with no new recognition answers -1, so each recognition can be studied only
    // once.
    assertEquals(-1L, (long) dart.call("ai_channel", "AIStudyLastResult", 1).value());
    recognise(dart, true);
    long b = dart.call("ai_channel", "AIStudyLastResult", 2).value();
    assertEquals(b, recognise(dart, true)[0]);
    assertEquals(null, dart.call("ai_channel", "AIStudyDeleteFeatures", new long[] {a, b}).value());
    assertArrayEquals(new long[0], recognise(dart, false));
    assertArrayEquals(new long[0], recognise(dart, true));
    assertTrue(dart.call("ai_channel", "noSuchMethod", null).notImplemented);
  }
}
