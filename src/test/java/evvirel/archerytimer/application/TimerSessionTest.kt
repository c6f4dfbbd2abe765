/*
 * Runs `TimerSession` on virtual time and records what it plays, what it queues ahead, and how
 * many idle holds are open. In competition mode an end is expected to go through walk-up, shooting
 * and warning for each detail (10 s, 90 s and 30 s) and then settle in end-over. Each test
 * advances the scheduler with `after` and checks the snapshot, the sounds and the idle balance.
 */
package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.AudioPort
import evvirel.archerytimer.domain.ports.HapticPort
import evvirel.archerytimer.domain.ports.IdlePort
import evvirel.archerytimer.domain.ports.ScheduledSound
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.session.Detail
import evvirel.archerytimer.domain.session.LineAssignment
import evvirel.archerytimer.domain.session.Phase
import evvirel.archerytimer.domain.session.Sound
import evvirel.archerytimer.domain.session.TimerAction
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TimerSessionTest {
    /**
     * `held` counts `begin` minus `end`, so 0 means no idle hold is open. Cancelling clears
     * everything still queued.
     */
    private class Ports : AudioPort, HapticPort, IdlePort {
        val played = mutableListOf<Sound>()
        val queued = mutableListOf<ScheduledSound>()
        var held = 0
        override fun play(sound: Sound) { played += sound }
        override fun preschedule(scheduled: List<ScheduledSound>) { queued += scheduled }
        override fun cancelScheduled() = queued.clear()
        override fun begin() { held++ }
        override fun end() { held-- }
    }

    /**
     * Competition mode with the voice countdown. The other fields keep their defaults.
     */
    private val competition = StoredSettings(competitionMode = true, voiceCountdownEnabled = true)
    private val ports = Ports()

    private fun TestScope.session(settings: StoredSettings = competition) =
        TimerSession(settings, SchedulerClock(testScheduler), ports, ports, ports, backgroundScope)

    /**
     * `advanceTimeBy` leaves tasks due exactly at the new time unrun, so `runCurrent` is needed to
     * fire phase changes that land on a step's boundary.
     */
    private fun TestScope.after(seconds: Int) {
        advanceTimeBy(seconds * 1000L)
        runCurrent()
    }

    @Test
    fun `a competition end walks both details through and the next starts with cd`() = runTest {
        val session = session()
        val seen = mutableListOf<Pair<Phase, Detail?>>()
        session.perform(TimerAction.start)
        runCurrent()
        for (step in listOf(10, 90, 30, 10, 90, 30)) {
            seen += session.snapshot.value.phase to session.snapshot.value.detail
            after(step)
        }
        val over = session.snapshot.value
        val phases = listOf(Phase.walkUp, Phase.shooting, Phase.warning)
        assertEquals(phases.map { it to Detail.ab } + phases.map { it to Detail.cd }, seen)
        // Without auto-restart, end-over has no end time, and the idle hold is released.
        assertEquals(Phase.endOver to null, over.phase to over.endsAt)
        assertEquals(0, ports.held)
        after(60)
        assertEquals(Phase.endOver, session.snapshot.value.phase)
        session.perform(TimerAction.start)
        // The next end opens with cd, so the detail order alternates between ends, and starting
        // takes the hold again.
        assertEquals(2 to Detail.cd, session.snapshot.value.end to session.snapshot.value.detail)
        assertEquals(1, ports.held)
    }

    @Test
    fun `an assignment's first detail opens every end, and one detail has none`() = runTest {
        val session = session()
        session.assign(LineAssignment(1, 2, Detail.cd))
        session.perform(TimerAction.start)
        assertEquals(Detail.cd, session.snapshot.value.detail)
        assertEquals(LineAssignment(1, 2, Detail.cd), session.snapshot.value.line)
        session.configure(competition.copy(competitionMode = false))
        session.perform(TimerAction.stop)
        session.perform(TimerAction.start)
        assertEquals(null, session.snapshot.value.detail)
    }

    @Test
    fun `pause keeps the rest, next ends the phase, stop returns to ready`() = runTest {
        val session = session()
        val wall = SchedulerClock(testScheduler)
        // Starting is scheduled 2 s ahead, so after 1 s the timer is still ready.
        session.perform(TimerAction.start, at = wall.wallNow() + 2.seconds)
        after(1)
        assertEquals(Phase.ready, session.snapshot.value.phase)
        after(6)
        session.perform(TimerAction.pause)
        // At 7 s the start was 5 s ago, so 5 s of the 10 s walk-up remain. Pausing releases the
        // hold.
        assertEquals(5000L to true, session.snapshot.value.remainingMillis to session.snapshot.value.paused)
        assertEquals(0, ports.held)
        after(100)
        session.perform(TimerAction.resume)
        // After resuming, the timer ends the kept 5 s from now, and the 100 s spent paused do not
        // count.
        assertEquals(wall.wallNow() + 5.seconds, session.snapshot.value.endsAt)
        after(5)
        assertEquals(Phase.shooting, session.snapshot.value.phase)
        session.perform(TimerAction.next)
        // Skipping from ab's shooting goes straight to cd's walk-up.
        assertEquals(Phase.walkUp to Detail.cd, session.snapshot.value.phase to session.snapshot.value.detail)
        session.perform(TimerAction.pause)
        session.perform(TimerAction.next)
        // Skipping while paused also unpauses.
        assertEquals(Phase.shooting to false, session.snapshot.value.phase to session.snapshot.value.paused)
        session.perform(TimerAction.stop)
        val ready = session.snapshot.value
        // Stop resets the end count to 0 and releases the hold.
        assertEquals(listOf(Phase.ready, 0, 120_000L, 0), listOf(ready.phase, ready.end, ready.remainingMillis, ports.held))
        session.perform(TimerAction.start)
        // After a stop the count restarts at end 1 with ab.
        assertEquals(1 to Detail.ab, session.snapshot.value.end to session.snapshot.value.detail)
    }

    @Test
    fun `auto restart waits its delay holding idle, then starts the next end`() = runTest {
        // Outside competition mode one detail takes 10 + 90 + 30 = 130 s.
        val session = session(StoredSettings(autoRestart = true, autoRestartDelay = 15))
        val wall = SchedulerClock(testScheduler)
        session.perform(TimerAction.start)
        after(130)
        assertEquals(Phase.endOver, session.snapshot.value.phase)
        // With auto-restart, end-over carries an end time at the 15 s delay and keeps the idle
        // hold.
        assertEquals(wall.wallNow() + 15.seconds, session.snapshot.value.endsAt)
        assertEquals(1, ports.held)
        after(15)
        assertEquals(Phase.walkUp to 2, session.snapshot.value.phase to session.snapshot.value.end)
        // One alert was played at each start, and the hold stayed at 1 across the restart.
        assertEquals(listOf(Sound.alert, Sound.alert) to 1, ports.played to ports.held)
    }

    @Test
    fun `cues of the end are queued ahead at start, rescheduled on change`() = runTest {
        val session = session()
        val clock = SchedulerClock(testScheduler)
        val start = clock.now
        session.perform(TimerAction.start)
        // Queued cues are shown as whole seconds since the start, paired with their sound.
        fun queued() = ports.queued.map { (it.at - start).toInt(DurationUnit.SECONDS) to it.sound }
        val voices = listOf(10, 5, 4, 3, 2, 1).map { Sound.voice(it) }
        // For a detail starting at `from`, bips come at +10 and +100 s, and voice n comes n
        // seconds before +130. For example, voice 10 comes at 120 s and voice 1 at 129 s.
        fun detail(from: Int) = listOf(from + 10 to Sound.bip, from + 100 to Sound.bip) +
            voices.map { from + 130 - it.seconds to it }
        assertEquals(listOf(Sound.alert), ports.played)
        // The whole end is queued at start. The second detail's cues are offset by 130 s, and the
        // end closes with the alarm at 260 s.
        assertEquals(detail(0) + (130 to Sound.alert) + detail(130) + (260 to Sound.alarm), queued())
        after(120)
        session.configure(competition.copy(voiceCountdownEnabled = false))
        // At 120 s, turning the voice off requeues only what is still ahead, without voices.
        assertEquals(listOf(130 to Sound.alert, 140 to Sound.bip, 230 to Sound.bip, 260 to Sound.alarm), queued())
        session.configure(competition.copy(soundsEnabled = false))
        session.perform(TimerAction.next)
        assertEquals(listOf(Sound.alert), ports.played)
        // With sounds off, skipping plays nothing new and leaves the queue empty.
        assertEquals(emptyList<Any>(), queued())
    }
}
