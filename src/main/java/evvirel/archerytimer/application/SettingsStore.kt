package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.RememberedCode
import evvirel.archerytimer.domain.ports.SettingsRepository
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.sync.uuidString
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The settings, loaded once from [repository] and saved there on every change. */
class SettingsStore(private val repository: SettingsRepository, private val clock: ClockPort) {
    private val state = MutableStateFlow(repository.load())

    val settingsFlow: StateFlow<StoredSettings> = state.asStateFlow()

    val settings: StoredSettings get() = state.value

    /** The chosen language code; "" for the system's. */
    val language: String get() = settings.language ?: ""

    val languageFlow: Flow<String> = state.map { it.language ?: "" }.distinctUntilChanged()

    /** Replaces the settings with [transform] of them, and saves them when that changed anything. */
    fun update(transform: (StoredSettings) -> StoredSettings) = synchronized(this) {
        val changed = transform(state.value)
        if (changed != state.value) {
            state.value = changed
            repository.save(changed)
        }
    }

    /** Remembers [code] for the timer [id] (no longer marked refused). */
    fun rememberCode(code: String, id: Uuid) =
        update { it.copy(codes = it.codes + (uuidString(id) to RememberedCode(code))) }

    /** The code remembered for [id]; null when none, or when that peer refused it. */
    fun knownCode(id: Uuid): String? = settings.codes[uuidString(id)]?.takeIf { it.refusedAt == null }?.code

    fun forgetCode(id: Uuid) = update { it.copy(codes = it.codes - uuidString(id)) }

    /** Marks the code remembered for [id] as refused by that timer (once: the first time stays). */
    fun codeRefused(id: Uuid) = update { current ->
        val key = uuidString(id)
        val code = current.codes[key] ?: return@update current
        current.copy(codes = current.codes + (key to code.copy(refusedAt = code.refusedAt ?: clock.wallNow().seconds)))
    }

    /** Forgets every code marked refused; returns the ids they were for. */
    fun dropDueRefusedCodes(): Set<Uuid> {
        val refused = settings.codes.filterValues { it.refusedAt != null }.keys
        update { it.copy(codes = it.codes - refused) }
        return refused.mapNotNull { Uuid.parseOrNull(it) }.toSet()
    }
}
