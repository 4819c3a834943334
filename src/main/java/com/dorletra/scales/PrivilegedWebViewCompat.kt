package com.dorletra.scales

import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log

/**
 * Android's WebViewFactory refuses to make WebView in a system-uid process. install creates the
 * WebView provider the way WebViewFactory would and stores it as the factory's provider, so
 * WebView works there. Elsewhere, or once a provider is set, it changes nothing; it never throws.
 */
object PrivilegedWebViewCompat {
    private const val TAG = "PrivilegedWebViewCompat"

    fun install(context: Context) {
        if (Process.myUid() % 100000 != Process.SYSTEM_UID) {
            Log.d(TAG, "not a privileged process, nothing to do")
            return
        }
        try {
            val factoryClass = Class.forName("android.webkit.WebViewFactory")
            val providerField = factoryClass.getDeclaredField("sProviderInstance")
            providerField.isAccessible = true
            if (providerField.get(null) != null) {
                Log.i(TAG, "WebView provider already installed")
                return
            }
            val getProviderClass = factoryClass.getDeclaredMethod("getProviderClass")
            getProviderClass.isAccessible = true
            val providerClass = getProviderClass.invoke(null) as Class<*>
            val delegateClass = Class.forName("android.webkit.WebViewDelegate")
            val delegateConstructor = delegateClass.getDeclaredConstructor()
            delegateConstructor.isAccessible = true
            val delegate = delegateConstructor.newInstance()
            val provider = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                providerClass.getMethod("create", delegateClass).invoke(null, delegate)
            } else {
                providerClass.getConstructor(delegateClass).newInstance(delegate)
            }
            providerField.set(null, provider)
            Log.i(TAG, "WebView provider installed for ${context.packageName}: $provider")
        } catch (e: Throwable) {
            Log.e(TAG, "WebView provider install failed", e)
        }
    }
}
