/*
 * Checks that FileSettingsRepository writes StoredSettings to a file in its directory and that a
 * new instance reads the same value back. It also checks that a file the repository cannot parse
 * yields the defaults.
 */
package evvirel.archerytimer.desktop.platform

import evvirel.archerytimer.domain.ports.StoredSettings
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FileSettingsRepositoryTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `saved settings load back, into a new directory too`() {
        val settings = StoredSettings.default.copy(deviceName = "Range 3", autoRestart = true, pairingCode = "1234")
        // The "data" directory does not exist yet, so save has to create it.
        FileSettingsRepository(dir.resolve("data")).save(settings)
        assertEquals(settings, FileSettingsRepository(dir.resolve("data")).load())
    }

    @Test
    fun `an unreadable file gives the defaults and is kept aside`() {
        Files.writeString(dir.resolve("settings.json"), "not settings")
        assertEquals(StoredSettings.default, FileSettingsRepository(dir).load())
        // The unreadable content is expected, unchanged, under settings.json.unreadable.
        assertEquals("not settings", Files.readString(dir.resolve("settings.json.unreadable")))
    }
}
