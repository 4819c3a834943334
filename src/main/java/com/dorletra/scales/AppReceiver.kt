/*
 * Broadcast receiver for two silent install and uninstall result actions; for each, it logs the
 * intent and every extra key with its value, and any other action is ignored.
 */
package com.dorletra.scales

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

class AppReceiver:BroadcastReceiver(){
    private val installResultAction: String = "android.intent.action.SILENTINSTALLRESULT"
    private val uninstallResultAction: String = "android.intent.action.SILENTUNINSTALLRESULT"

    private val TAG = "MainActivity"

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getAction().equals(installResultAction)) {
            Log.v(TAG, "Receive INSTALL_PRT_RESULT_ACTION  intent" + intent)

            // The !! throws if a matching intent arrives without extras.
            var extras: Bundle = intent.getExtras()!!
            for (key in extras.keySet()) {
                // Bundle.get returns the value as Any, so extras of any type can be logged.
                val result = extras.get(key)
                Log.e(TAG, "INSTALL_PRT_RESULT_ACTION Key=" + key + ", content=" + result)
            }
        } else if (intent.getAction().equals(uninstallResultAction)) {
            Log.v(TAG, "Receive UNINSTALL_PRT_RESULT_ACTION  intent" + intent)

            var extras: Bundle = intent.getExtras()!!
            for (key in extras.keySet()) {
                val result = extras.get(key)
                Log.e(TAG, "UNINSTALL_PRT_RESULT_ACTION Key=" + key + ", content=" + result)
            }
        }
    }
}
