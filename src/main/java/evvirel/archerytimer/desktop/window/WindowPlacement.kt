package evvirel.archerytimer.desktop.window

import java.awt.GraphicsEnvironment
import kotlinx.serialization.Serializable

/**
 * The window's saved placement: the floating bounds (dp; [x]/[y] null until it was placed) and
 * whether it was maximized or fullscreen. The defaults are the first launch's.
 */
@Serializable
data class WindowPlacement(
    val x: Int? = null,
    val y: Int? = null,
    val width: Int = 480,
    val height: Int = 720,
    val maximized: Boolean = false,
    val fullscreen: Boolean = false,
) {
    /**
     * The saved top-left corner, or null when none is saved or it lies on no screen now (a
     * monitor was unplugged), so the window is not opened out of sight.
     */
    fun visiblePosition(): Pair<Int, Int>? {
        if (x == null || y == null || GraphicsEnvironment.isHeadless()) return null
        val screens = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        return if (screens.any { it.defaultConfiguration.bounds.contains(x, y) }) x to y else null
    }
}
