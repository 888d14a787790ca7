/*
 * Stand-in for Minecraft itself, a host program that cannot be had here. The stub server serves
 * this class inside its client jar; it writes the arguments it got to logs/latest.log in its
 * working folder, prints them and exits with 0.
 */
package io.valrinia.stubs.game

import java.io.File

/**
 * Logs the arguments and exits; no game runs.
 */
fun main(args: Array<String>) {
    val line = "Minecraft (stand-in) started with: ${args.joinToString(" ")}"
    File("logs").mkdirs()
    File("logs/latest.log").writeText(line + "\n")
    println(line)
}
