/*
 * Turns camera frames into maps of numbers, byte arrays and lists for the Dart side.
 * imageToPlatformData copies planes out of an android.media.Image, and nv21ToPlatformData splits
 * an NV21 byte array into a luma plane and one interleaved chroma plane. Both produce width,
 * height, format and a list of plane maps keyed bytesPerRow, bytesPerPixel and bytes; only the
 * NV21 path adds per-plane width and height, through buildPlane. Each returns null for null or
 * invalid input instead of a partial map.
 */
package io.flutter.plugins.camera;

import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FrameBufferUtils {

    private static final String TAG = "FrameBufferUtils";

    private FrameBufferUtils() {}

    /**
     * Converts an {@link Image} into a map that can be passed to the Dart side and closes the image.
     * The returned map contains the image width, height, format and, for every plane except
     * the second one, its pixel stride, row stride and raw bytes.
     */
    static Map<String, Object> imageToPlatformData(Image image) {
        // A null image yields null and there is nothing to close.
        if (image == null) {
            Log.d(TAG, "imageToPlatformData: image is null");
            return null;
        }

        try {
            List<Map<String, Object>> planes = new ArrayList<>();
            Image.Plane[] imagePlanes = image.getPlanes();
            int width = image.getWidth();
            int height = image.getHeight();
            int format = image.getFormat();
            int planesCount = imagePlanes.length;
            
            Log.d(TAG, "imageToPlatformData: width=" + width + ", height=" + height + ", format=" + format +
                  ", planeCount=" + planesCount);

            // With the three planes of a YUV frame this exports indices 0 and 2, so the planes
            // list holds two entries, not three.
            for (int i = 0; i < planesCount; i++) {
                // 跳过第二个平面（索引1），只记录日志
                if (i == 1) {
                    Image.Plane plane = imagePlanes[i];
                    Log.d(TAG, "imageToPlatformData: plane[" + i + "] rowStride=" + plane.getRowStride() +
                          ", pixelStride=" + plane.getPixelStride() + " (skipped)");
                    continue;
                }
                
                Image.Plane plane = imagePlanes[i];
                ByteBuffer buffer = plane.getBuffer();
                // remaining counts the bytes from the buffer's position to its limit, and get
                // advances that position, so this copy consumes the plane buffer.
                int length = buffer.remaining();
                byte[] bytes = new byte[length];
                buffer.get(bytes, 0, length);

                Map<String, Object> planeData = new HashMap<>();
                planeData.put("bytesPerRow", plane.getRowStride());
                planeData.put("bytesPerPixel", plane.getPixelStride());
                planeData.put("bytes", bytes);
                planes.add(planeData);
                Log.d(TAG, "imageToPlatformData: plane[" + i + "] rowStride=" + plane.getRowStride() +
                      ", pixelStride=" + plane.getPixelStride() + ", bytesLength=" + length + " (exported)");
            }

            Map<String, Object> frameData = new HashMap<>();
            frameData.put("width", width);
            frameData.put("height", height);
            frameData.put("format", format);
            frameData.put("planes", planes);
            return frameData;
        } catch (Exception e) {
            // Any failure is logged and yields null; the finally block still closes the image.
            Log.w(TAG, "imageToPlatformData failed", e);
            return null;
        } finally {
            // Closing in finally releases the image on both success and failure; the map holds
            // copied arrays, so it stays valid after close.
            image.close();
        }
    }

    /**
     * 将 NV21 数组转换为与 Image.Plane 相同结构的数据。
     */
    static Map<String, Object> nv21ToPlatformData(byte[] nv21, int width, int height) {
        // Null input and zero or negative dimensions are rejected before any size arithmetic.
        if (nv21 == null || width <= 0 || height <= 0) {
            return null;
        }
        // For a 640x480 frame ySize is 307200 and uvSize 153600, so the array needs at least
        // 460800 bytes; a longer array is accepted and its extra tail ignored.
        int ySize = width * height;
        int uvSize = ySize / 2;
        if (nv21.length < ySize + uvSize) {
            return null;
        }

        // Both planes are copied, so the returned map shares no storage with the input array.
        byte[] yBytes = Arrays.copyOfRange(nv21, 0, ySize);
        byte[] vuBytes = Arrays.copyOfRange(nv21, ySize, ySize + uvSize);

        List<Map<String, Object>> planes = new ArrayList<>(2);
        planes.add(buildPlane(yBytes, width, 1, width, height));

        int chromaRowStride = width;
        // Chroma bytes alternate between V and U, so each sample is 2 bytes apart and a chroma row
        // of width bytes holds width/2 pairs.
        int chromaPixelStride = 2;

        // NV21 stores interleaved V and U samples after the Y plane; they are passed on as one plane.
        planes.add(buildPlane(vuBytes, chromaRowStride, chromaPixelStride, width / 2, height / 2));

        Map<String, Object> frameData = new HashMap<>();
        frameData.put("width", width);
        frameData.put("height", height);
        // The format is reported as YUV_420_888, while the chroma plane keeps NV21's V-first byte
        // order.
        frameData.put("format", ImageFormat.YUV_420_888);
        frameData.put("planes", planes);
        return frameData;
    }

    /**
     * Width and height here are the plane's own sample dimensions, for example 320x240 for the
     * chroma plane of a 640x480 frame.
     */
    private static Map<String, Object> buildPlane(
            byte[] bytes,
            int bytesPerRow,
            int bytesPerPixel,
            int width,
            int height) {
        Map<String, Object> planeData = new HashMap<>();
        planeData.put("bytesPerRow", bytesPerRow);
        planeData.put("bytesPerPixel", bytesPerPixel);
        planeData.put("bytes", bytes);
        planeData.put("width", width);
        planeData.put("height", height);
        return planeData;
    }
}
