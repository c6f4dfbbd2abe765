/*
 * Checks that WindowPlacementStore gives the default WindowPlacement when window.json is missing
 * or cut off. It also checks that a saved placement, including the maximized and fullscreen flags,
 * loads back through a new store.
 */
package evvirel.archerytimer.desktop.window

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WindowPlacementStoreTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a missing or garbled file gives the defaults, which have no position`() {
        val store = WindowPlacementStore(dir)
        assertEquals(WindowPlacement(), store.load())
        // The default placement reports no visible position.
        assertNull(store.load().visiblePosition())
        // JSON cut off in the middle of an object must give the defaults rather than throw.
        Files.writeString(dir.resolve("window.json"), "{ \"width\": ")
        assertEquals(WindowPlacement(), store.load())
    }

    @Test
    fun `a saved placement loads back`() {
        val placement = WindowPlacement(x = 40, y = 60, width = 500, height = 800, maximized = true, fullscreen = true)
        // Saving into a directory that does not exist yet creates it.
        WindowPlacementStore(dir.resolve("data")).save(placement)
        assertEquals(placement, WindowPlacementStore(dir.resolve("data")).load())
    }
}
