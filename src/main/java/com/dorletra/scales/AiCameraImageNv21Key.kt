/*
 * Argument keys for an NV21 camera frame: bytes, width, height.
 */
package com.dorletra.scales

object AiCameraImageNv21Key{
    const val buffer = "buffer"
    const val width = "width"
    const val height = "height"
}
