/*
 * Stands in for ML Kit's com.google.mlkit.common.MlKitException (no ML Kit AAR is served here),
 * and holds the stand-in's runner for the Debian tools (zinnia, tesseract) that do the recognition.
 */
package com.google.mlkit.common

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class MlKitException(message: String, val errorCode: Int) : Exception(message) {
    companion object {
        const val UNKNOWN = 13
    }
}

/** Background threads the stand-in's Tasks complete on; the callers' listeners go where they ask. */
internal val mlKitWorker = Executors.newCachedThreadPool { r -> Thread(r, "mlkit-stand-in").apply { isDaemon = true } }

/** Runs [command] with [input] on its stdin and answers its stdout; a failed run throws MlKitException. */
internal fun runTool(command: List<String>, input: String = ""): String {
    val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    process.outputStream.use { it.write(input.toByteArray(Charsets.UTF_8)) }
    val out = process.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
    if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
        process.destroy()
        throw MlKitException("${command.first()} failed", MlKitException.UNKNOWN)
    }
    return out
}
