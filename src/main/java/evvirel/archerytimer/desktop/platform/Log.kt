package evvirel.archerytimer.desktop.platform

import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.time.LocalDateTime

/**
 * The app's log: every line goes to stderr and is appended to `archerytimer.log` in
 * [AppDirs.logs], created on the first line. Logging never throws.
 */
object Log {
    private const val FILE = "archerytimer.log"

    fun i(tag: String, msg: String) = write('I', tag, msg, null)

    fun w(tag: String, msg: String, t: Throwable? = null) = write('W', tag, msg, t)

    fun e(tag: String, msg: String, t: Throwable? = null) = write('E', tag, msg, t)

    @Synchronized
    private fun write(level: Char, tag: String, msg: String, t: Throwable?) {
        val text = "${LocalDateTime.now()} $level/$tag: $msg" + (t?.let { "\n" + it.stackTraceToString().trimEnd() } ?: "")
        System.err.println(text)
        runCatching {
            Files.createDirectories(AppDirs.logs)
            Files.writeString(AppDirs.logs.resolve(FILE), text + "\n", CREATE, APPEND)
        }
    }
}
