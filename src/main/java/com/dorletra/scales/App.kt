/*
 * Application subclass that publishes itself through CONTEXT in onCreate and calls
 * PrivilegedWebViewCompat.install at both base-context attach and creation; reading CONTEXT
 * earlier throws.
 */
package com.dorletra.scales

import android.app.Application
import android.content.Context
import kotlin.properties.Delegates

class App: Application() {

    companion object {
        var CONTEXT: Context by Delegates.notNull<Context>()
    }
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        PrivilegedWebViewCompat.install(this)
    }
    override fun onCreate() {
        super.onCreate()
        CONTEXT = this
        PrivilegedWebViewCompat.install(this)

    }
}
