/*
 * Method names a Flutter channel call can carry, one per AI operation; the string for AIResultJpg
 * differs from its constant name.
 */
package com.dorletra.scales

object AiChannelMethod{
    const val init = "init"
    const val ActiveAI = "ActiveAI"
    const val AIResultNV21 = "AIResultNV21"
    const val AIResultJpg = "AIResultJpgBuffer"
    const val AIStudyLastResult = "AIStudyLastResult"
    const val AIStudyDel = "AIStudyDel"
    const val AIStudyFromFile = "AIStudyFromFile"
    const val AIStudyDeleteFeatures = "AIStudyDeleteFeatures"

}
