package evvirel.archerytimer.desktop.platform

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Keeps the display and the system awake while at least one [begin] is not yet matched by
 * [end], through the system's own means: `SetThreadExecutionState` on Windows, a `caffeinate`
 * child on macOS, a `systemd-inhibit` child on Linux. A missing tool is logged; the display may
 * then sleep.
 */
class KeepAwake {
    private var holds = 0

    /** Ends the running hold; null while none runs. */
    private var release: (() -> Unit)? = null

    @Synchronized
    fun begin() {
        holds += 1
        if (holds == 1) release = hold()
    }

    @Synchronized
    fun end() {
        if (holds == 0) return
        holds -= 1
        if (holds == 0) stop()
    }

    /** Drops every hold at once (on quit). */
    @Synchronized
    fun shutdown() {
        holds = 0
        stop()
    }

    private fun stop() {
        release?.invoke()
        release = null
    }

    private fun hold(): (() -> Unit)? {
        // The children also end with this process: caffeinate waits for our pid, tail follows it.
        val pid = ProcessHandle.current().pid().toString()
        return when (Os.current) {
            Os.windows -> windowsHold()
            Os.macOS -> child("caffeinate", "-d", "-i", "-w", pid)
            Os.linux -> child(
                "systemd-inhibit", "--what=idle:sleep", "--who=Archery Timer", "--why=A round timer is running",
                "tail", "--pid=$pid", "-f", "/dev/null",
            )
        }
    }

    private fun child(vararg command: String): (() -> Unit)? = try {
        val process = ProcessBuilder(*command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Log.i(TAG, "keeping awake through ${command[0]}")
        var released = false
        process.onExit().thenAccept {
            if (!released) Log.w(TAG, "${command[0]} ended with status ${it.exitValue()}; the display may sleep")
        }
        val release = {
            released = true
            process.descendants().forEach { it.destroy() }
            process.destroy()
        }
        release
    } catch (e: IOException) {
        Log.w(TAG, "${command[0]} is not available; the display may sleep while the timer runs", e)
        null
    }

    /** The execution state belongs to the thread that set it, so one thread lives for the hold. */
    private fun windowsHold(): () -> Unit {
        val released = CountDownLatch(1)
        thread(isDaemon = true, name = "ArcheryTimer.keepAwake") {
            try {
                val flags = WinBase.ES_CONTINUOUS or WinBase.ES_DISPLAY_REQUIRED or WinBase.ES_SYSTEM_REQUIRED
                if (Kernel32.INSTANCE.SetThreadExecutionState(flags) == 0) Log.w(TAG, "SetThreadExecutionState failed")
                released.await()
                Kernel32.INSTANCE.SetThreadExecutionState(WinBase.ES_CONTINUOUS)
            } catch (t: Throwable) {
                Log.w(TAG, "SetThreadExecutionState", t)
            }
        }
        return { released.countDown() }
    }

    private companion object {
        const val TAG = "awake"
    }
}
