/*
 * Checks the two routes into ApplySettings. Edits made on this device are stored and passed to the
 * send callback as a TimerConfiguration. A configuration received from a controller is stored and
 * applied to the running session without being sent back. The store and session share a
 * SchedulerClock on the test scheduler, so a sent timestamp can be compared with clock.wallNow().
 */
package evvirel.archerytimer.application.usecases

import evvirel.archerytimer.application.SchedulerClock
import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.application.TimerSession
import evvirel.archerytimer.domain.ports.AudioPort
import evvirel.archerytimer.domain.ports.HapticPort
import evvirel.archerytimer.domain.ports.IdlePort
import evvirel.archerytimer.domain.ports.ScheduledSound
import evvirel.archerytimer.domain.ports.SettingsRepository
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.session.Preset
import evvirel.archerytimer.domain.session.Sound
import evvirel.archerytimer.domain.sync.TimerConfiguration
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ApplySettingsTest {
    /**
     * One object stands in for every port: it ignores sound, haptics, idle and saves, and it loads
     * the default settings.
     */
    private object Quiet : AudioPort, HapticPort, IdlePort, SettingsRepository {
        override fun play(sound: Sound) = Unit
        override fun preschedule(scheduled: List<ScheduledSound>) = Unit
        override fun cancelScheduled() = Unit
        override fun begin() = Unit
        override fun end() = Unit
        override fun load() = StoredSettings.default
        override fun save(settings: StoredSettings) = Unit
    }

    @Test
    fun `own changes are sent on, a controller's are applied without`() = runTest {
        val clock = SchedulerClock(testScheduler)
        val store = SettingsStore(Quiet, clock)
        val session = TimerSession(store.settings, clock, Quiet, Quiet, Quiet, backgroundScope)
        val languages = mutableListOf<String?>()
        val sent = mutableListOf<TimerConfiguration>()
        // The three callbacks record language changes, supply "fr" as the current language, and
        // collect each sent configuration.
        val apply = ApplySettings(store, session, clock, { languages += it }, { "fr" }, { sent += it })
        apply { it.copy(language = "fr", competitionMode = true) }
        apply { it.copy(autoRestart = true) }
        // Only the first edit changes the language, so the callback fires once. The second edit is
        // still sent, and it carries competitionMode from the first.
        assertEquals(listOf("fr"), languages)
        assertEquals(listOf(true, true), sent.map { it.competitionMode })
        assertEquals("fr" to clock.wallNow(), sent.last().language to sent.last().sentAtMillis)

        // An empty language from the controller reaches the language callback as null and nothing
        // more is sent. The outdoor preset resets the session to 240_000 ms, while autoRestart
        // stays true.
        apply.receive(sent.last().copy(activePreset = Preset.outdoor, language = ""))
        assertEquals(listOf("fr", null), languages)
        assertEquals(2, sent.size)
        assertEquals(240_000L, session.snapshot.value.remainingMillis)
        assertEquals(Preset.outdoor to true, store.settings.activePreset to store.settings.autoRestart)
    }
}
