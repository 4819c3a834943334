/*
 * Installer contract: configure, uninstall, and install an APK path.
 */
package com.dorletra.scales

abstract class AppInstaller {

    abstract fun config()
    abstract fun uninstall()
    abstract fun install( apkFilePath:String)
}
