package evvirel.archerytimer.domain.ports

/** Where the settings are kept between launches. */
interface SettingsRepository {
    fun load(): StoredSettings
    fun save(settings: StoredSettings)
}
