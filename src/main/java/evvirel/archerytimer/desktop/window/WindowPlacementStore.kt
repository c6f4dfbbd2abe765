package evvirel.archerytimer.desktop.window

import evvirel.archerytimer.desktop.platform.Log
import evvirel.archerytimer.desktop.platform.atomicWrite
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlinx.serialization.json.Json

/** Keeps the [WindowPlacement] in `window.json` in [dir]. */
class WindowPlacementStore(dir: Path) {
    private val file = dir.resolve("window.json")

    /** The saved placement; the defaults when there is none or it cannot be read. */
    fun load(): WindowPlacement = try {
        json.decodeFromString(WindowPlacement.serializer(), Files.readString(file))
    } catch (_: NoSuchFileException) {
        WindowPlacement()
    } catch (e: Exception) {
        Log.w(TAG, "could not read $file; using the default placement", e)
        WindowPlacement()
    }

    /** A failed save is logged; the window opens at the defaults next time. */
    fun save(placement: WindowPlacement) {
        runCatching {
            Files.createDirectories(file.parent)
            atomicWrite(file, json.encodeToString(WindowPlacement.serializer(), placement).toByteArray())
        }.onFailure { Log.w(TAG, "could not save $file", it) }
    }

    private companion object {
        const val TAG = "window"
        val json = Json { ignoreUnknownKeys = true }
    }
}
