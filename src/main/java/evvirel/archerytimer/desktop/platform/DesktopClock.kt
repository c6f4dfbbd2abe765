package evvirel.archerytimer.desktop.platform

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.sync.WallTime
import java.util.concurrent.locks.LockSupport
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The desktop [ClockPort]. [TimeSource.Monotonic] is the OS monotonic clock.
 *
 * ### Why [sleep] is not just `delay`, and why it polishes for what is left
 *
 * `kotlinx.coroutines.delay` on the JVM is not a realtime timer, so a plain `delay`
 * does not land exactly on the mark.
 *
 * So [sleep] uses a **hybrid**: `delay` for everything but the last
 * [FINE_WINDOW] before the mark, then a deadline-driven **`LockSupport.parkNanos`**
 * polish on [Dispatchers.IO]. It is not realtime priority.
 *
 * Do **not** "fix" this by sleeping the whole wait on one thread or by spinning
 * on `yield()` for the whole wait. The coarse part rides `delay` (another coroutine
 * runs meanwhile) and only the short polish parks a thread.
 */
class DesktopClock : ClockPort {

    /**
     * Each read takes a fresh monotonic mark, so waits are unaffected by changes to the system
     * clock.
     */
    override val now: ComparableTimeMark
        get() = TimeSource.Monotonic.markNow()

    override suspend fun sleep(until: ComparableTimeMark) {
        val remaining = until - now
        // A mark already reached returns at once, without suspending or switching threads.
        if (remaining <= Duration.ZERO) return

        // Coarse: suspend for the bulk of the wait, leaving only the last
        // FINE_WINDOW to the parking loop below.
        if (remaining > FINE_WINDOW) delay(remaining - FINE_WINDOW)

        // Fine: the short tail blocks a thread, so it runs on the IO dispatcher
        // against a deadline that it re-checks on every pass.
        if (until - now <= Duration.ZERO) return
        withContext(Dispatchers.IO) {
            while (true) {
                // Recomputed every pass, so an early return from parkNanos just parks again. For
                // example, 3.4 ms left parks 1, 1, 1, then 0.4 ms.
                val left = until - now
                if (left <= Duration.ZERO) break
                // Park — never busy-poll. Each park lasts at most `PARK_SLICE_NANOS`
                // and the deadline is re-checked every pass.
                LockSupport.parkNanos(minOf(left.inWholeNanoseconds, PARK_SLICE_NANOS))
            }
        }
    }

    /**
     * Seconds since the epoch as a fraction, e.g. 1_500 ms gives 1.5. Unlike now, this can jump
     * when the system clock is changed.
     */
    override fun wallNow(): WallTime =
        WallTime(System.currentTimeMillis() / 1_000.0)

    private companion object {
        /**
         * How much of a wait is left to the parking loop rather than to `delay`.
         * It bounds the blocked thread to at most 25 ms per wait.
         */
        val FINE_WINDOW: Duration = 25.toDuration(DurationUnit.MILLISECONDS)

        /**
         * The longest single [LockSupport.parkNanos] the polish asks for, so the
         * deadline is re-checked at least this often.
         */
        const val PARK_SLICE_NANOS: Long = 1_000_000
    }
}
