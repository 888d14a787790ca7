/*
 * Loads a native updater through JNA for the current OS and records a Spanish status message that
 * describes the outcome. Only a packaged launcher can locate the library, so the path comes from
 * the jpackage executable property. The mac and windows handles are shared state, and `start` must
 * run first: until it loads a handle, `ready` is false and `check` does nothing. `close` only
 * releases the Windows handle.
 */
package io.valrinia.desktop

import com.sun.jna.Native
import com.sun.jna.WString
import java.nio.file.Path
import kotlin.system.exitProcess

object NativeUpdates {
    private var mac: MacUpdater? = null
    private var windows: WindowsUpdater? = null
    /**
     * WindowsUpdater has no state query, so this flag becomes true only after every Windows setup
     * call has returned.
     */
    private var windowsReady = false
    const val publicKey = "LnSWX7tQ2rKS83Wchs+IxJY7+Cw2Y4Kq05kYHL/oqkg="
    /**
     * Kept in a field so the callback object stays reachable for as long as native code may call
     * it; calling it exits with status 0.
     */
    private val shutdown = ShutdownCallback { exitProcess(0) }
    var status = "Actualizador no iniciado."
        private set

    fun start(skip: Boolean = false) {
        if (skip) {
            status = "Comprobación omitida en prueba de interfaz."
            return
        }
        // This property is set only when running from a jpackage launcher; without it, no library
        // path can be derived.
        val executable = System.getProperty("jpackage.app-path") ?: run {
            status = "Actualizaciones disponibles en la aplicación instalada."
            return
        }
        try {
            val launcher = Path.of(executable).toAbsolutePath()
            when {
                System.getProperty("os.name").startsWith("Mac") -> {
                    // For a launcher at A/MacOS/launcher, this resolves to
                    // A/Frameworks/libNokiUpdater.dylib.
                    val library = launcher.parent.parent.resolve("Frameworks/libNokiUpdater.dylib")
                    mac = Native.load(library.toString(), MacUpdater::class.java)
                    mac!!.noki_updater_start()
                    status = "Comprobación automática al abrir. Si hay una actualización, se instala y Noki se reinicia."
                }
                System.getProperty("os.name").startsWith("Windows") -> {
                    val library = launcher.parent.resolve("app/WinSparkle.dll").toString()
                    windows = Native.load(library, WindowsUpdater::class.java)
                    windows!!.win_sparkle_set_appcast_url("https://launcher.example/updates/windows-x64.xml")
                    windows!!.win_sparkle_set_eddsa_public_key(publicKey)
                    windows!!.win_sparkle_set_app_details(
                        WString("ExampleSoft"),
                        WString("Noki"),
                        WString(LauncherVersion.value),
                    )
                    windows!!.win_sparkle_set_shutdown_request_callback(shutdown)
                    // No periodic background checks; a single check runs at startup below.
                    windows!!.win_sparkle_set_automatic_check_for_updates(0)
                    // The setters above configure WinSparkle before init; one check with install
                    // then runs at startup.
                    windows!!.win_sparkle_init()
                    windows!!.win_sparkle_check_update_with_ui_and_install()
                    windowsReady = true
                    status = "Comprobación automática al abrir. Windows puede solicitar permiso para instalar."
                }
                else -> status = "Este sistema todavía no tiene actualizador."
            }
        } catch (e: Throwable) {
            status = "No se pudo iniciar el actualizador. Puedes seguir usando esta versión y descargar desde launcher.example."
        }
    }

    /**
     * A null mac handle gives null, which is not 1, so this depends on windowsReady.
     */
    fun ready(): Boolean = mac?.noki_updater_state() == 1 || windowsReady

    fun check() { mac?.noki_updater_check(); windows?.win_sparkle_check_update_with_ui() }

    /**
     * Dropping the handle makes later check calls skip Windows; the mac handle is left untouched.
     */
    fun close() { windows?.win_sparkle_cleanup(); windows = null }
}
