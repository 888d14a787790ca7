/*
 * JNA binding to WinSparkle. App details are passed as WString for wide-character native strings,
 * while the appcast URL and EdDSA key are plain String.
 */
package io.valrinia.desktop

import com.sun.jna.Library
import com.sun.jna.WString

interface WindowsUpdater : Library {
    fun win_sparkle_set_appcast_url(url: String)
    fun win_sparkle_set_eddsa_public_key(key: String)
    fun win_sparkle_set_app_details(company: WString, name: WString, version: WString)
    fun win_sparkle_set_automatic_check_for_updates(enabled: Int)
    fun win_sparkle_set_shutdown_request_callback(callback: ShutdownCallback)
    fun win_sparkle_init()
    fun win_sparkle_check_update_with_ui_and_install()
    fun win_sparkle_check_update_with_ui()
    fun win_sparkle_cleanup()
}
