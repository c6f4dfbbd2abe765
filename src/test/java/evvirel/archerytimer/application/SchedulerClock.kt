package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.ComparableTimeMark
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.TestCoroutineScheduler

/** A clock on the test scheduler's virtual time; wall time starts at 1,000 s. */
class SchedulerClock(private val scheduler: TestCoroutineScheduler) : ClockPort {
    override val now: ComparableTimeMark get() = scheduler.timeSource.markNow()
    override suspend fun sleep(until: ComparableTimeMark) = delay(until - now)
    override fun wallNow() = WallTime(1_000.0 + scheduler.currentTime / 1_000.0)
}
