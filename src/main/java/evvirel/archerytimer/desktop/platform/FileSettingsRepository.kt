package evvirel.archerytimer.desktop.platform

import evvirel.archerytimer.domain.ports.SettingsRepository
import evvirel.archerytimer.domain.ports.StoredSettings
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The host app's settings, kept as a single atomically replaced file.
 *
 * **Loading must never be able to keep the app from opening.** A missing file, an
 * unreadable file or one that does not decode falls back to [StoredSettings.default]
 * with a log line.
 */
class FileSettingsRepository(private val dir: Path) : SettingsRepository {

    val file: Path = dir.resolve(FILE)

    override fun load(): StoredSettings {
        val text = try {
            // A missing file is the normal first launch, so defaults come back without a log line.
            if (!Files.exists(file)) return StoredSettings.default
            String(Files.readAllBytes(file), StandardCharsets.UTF_8)
        } catch (e: IOException) {
            // Do not overwrite what we could not read.
            Log.w(TAG, "could not read $file", e)
            // Returning without saving leaves the file as it was.
            return StoredSettings.default
        }
        return StoredSettings.decode(text) ?: run {
            Log.w(TAG, "$file is not a settings blob; starting from the defaults")
            // Keep the bytes for diagnosis rather than silently destroying them.
            runCatching { Files.copy(file, dir.resolve("$FILE.unreadable"), StandardCopyOption.REPLACE_EXISTING) }
            StoredSettings.default
        }
    }

    override fun save(settings: StoredSettings) {
        try {
            // A no-op when dir already exists.
            Files.createDirectories(dir)
            atomicWrite(file, settings.encode().toByteArray(StandardCharsets.UTF_8))
        } catch (e: IOException) {
            // The caller is not told. The settings in memory stay as they are, and the file keeps
            // its previous contents.
            Log.e(TAG, "could not save $file", e)
        }
    }

    companion object {
        const val FILE = "settings.json"
        private const val TAG = "settings"
    }
}
