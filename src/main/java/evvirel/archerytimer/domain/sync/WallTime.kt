/*
 * Wall-clock seconds held as a Double, with arithmetic against Durations and other WallTimes.
 */
package evvirel.archerytimer.domain.sync

import kotlin.jvm.JvmInline
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.Serializable

/** Wall-clock time as seconds since the epoch; sent between devices, unlike monotonic marks. */
@Serializable
@JvmInline
value class WallTime(val seconds: Double) : Comparable<WallTime> {
    /**
     * The duration is truncated to whole microseconds first, so adding 1,999 nanoseconds adds
     * 0.000001 seconds.
     */
    operator fun plus(duration: Duration): WallTime = WallTime(seconds + duration.inWholeMicroseconds / 1e6)
    operator fun minus(duration: Duration): WallTime = WallTime(seconds - duration.inWholeMicroseconds / 1e6)
    /**
     * The result is negative when other is later.
     */
    operator fun minus(other: WallTime): Duration = (seconds - other.seconds).seconds
    override fun compareTo(other: WallTime): Int = seconds.compareTo(other.seconds)
}
