package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.ComparableTimeMark

/** Time for the timer: monotonic marks to run by, wall time to share with other devices. */
interface ClockPort {
    val now: ComparableTimeMark

    /** Suspends until [until] has passed. */
    suspend fun sleep(until: ComparableTimeMark)

    fun wallNow(): WallTime
}
