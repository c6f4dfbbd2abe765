/*
 * Both public paths run a change through apply, which updates the store first and then has the
 * session and the language follow the stored result. invoke then builds a TimerConfiguration from
 * those stored settings and hands it on, while receive stops after apply so that a controller's
 * settings are not sent back out.
 */
package evvirel.archerytimer.application.usecases

import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.application.TimerSession
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.sync.TimerConfiguration

/**
 * A settings change: stored, given to the session, the language switched when it changed, and
 * (for the user's own changes) passed on through [configurationChanged] to the timers driven.
 */
class ApplySettings(
    private val store: SettingsStore,
    private val session: TimerSession,
    private val clock: ClockPort,
    private val languageChange: (String?) -> Unit,
    private val languageRefresh: () -> String,
    private val configurationChanged: (TimerConfiguration) -> Unit,
) {
    /**
     * This runs even when the change altered nothing, so a configuration is still handed on.
     */
    operator fun invoke(change: (StoredSettings) -> StoredSettings) {
        apply(change)
        val settings = store.settings
        configurationChanged(
            TimerConfiguration(
                activePreset = settings.activePreset,
                autoRestart = settings.autoRestart,
                soundsEnabled = settings.soundsEnabled,
                voiceCountdownEnabled = settings.voiceCountdownEnabled,
                competitionMode = settings.competitionMode,
                language = languageRefresh(),
                sentAtMillis = clock.wallNow(),
                autoRestartDelaySeconds = settings.autoRestartDelay,
            ),
        )
    }

    /** Applies a controller's [configuration] here, without sending it on. */
    fun receive(configuration: TimerConfiguration) = apply {
        // An empty language is stored as null, which SettingsStore.language reads back as "", the
        // system's language.
        it.copy(
            activePreset = configuration.activePreset,
            autoRestart = configuration.autoRestart,
            autoRestartDelay = configuration.autoRestartDelaySeconds,
            soundsEnabled = configuration.soundsEnabled,
            voiceCountdownEnabled = configuration.voiceCountdownEnabled,
            competitionMode = configuration.competitionMode,
            language = configuration.language.ifEmpty { null },
        )
    }

    private fun apply(change: (StoredSettings) -> StoredSettings) {
        // The language is read before update, because afterwards store.settings already holds the
        // new value and the comparison below would never see a change.
        val language = store.settings.language
        store.update(change)
        // The session gets what the store holds, which is the unchanged settings when the change
        // returned an equal value.
        session.configure(store.settings)
        if (store.settings.language != language) languageChange(store.settings.language)
    }
}
