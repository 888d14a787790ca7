/*
 * Blocks the calling thread until the given process ends, then returns its exit code.
 */
package io.valrinia.desktop

internal class ProcessExit(
    private val process: Process,
) {
    fun run(): Int = process.waitFor()
}
