/*
 * Map keys for an NV21 recognition result: timestamp, cost, value.
 */
package com.dorletra.scales

object AIResultNV21ResultKey{
    const val invokeTimestamp = "invokeTimestamp"
    const val timeCost = "timeCost"

    const val value = "value"


}
