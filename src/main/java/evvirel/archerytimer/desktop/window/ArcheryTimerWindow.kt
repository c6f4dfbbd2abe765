package evvirel.archerytimer.desktop.window

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState

import evvirel.archerytimer.desktop.AppVersion
import evvirel.archerytimer.desktop.composition.DesktopContainer
import evvirel.archerytimer.desktop.platform.AppDirs
import evvirel.archerytimer.desktop.platform.Log
import evvirel.archerytimer.desktop.platform.Os
import evvirel.archerytimer.desktop.window.WindowPlacement as SavedPlacement
import evvirel.archerytimer.ui.ArcheryTimerApp

import java.awt.Cursor
import java.awt.Dimension
import java.awt.Point
import java.awt.Toolkit
import java.awt.image.BufferedImage

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop

import org.jetbrains.skia.Image

private const val CURSOR_HIDE_AFTER_MS = 3000L

// A 1x1 transparent cursor, used to hide the pointer while idle in fullscreen.
private val BlankCursor: PointerIcon by lazy {
    val image = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
    // The hotspot must lie inside the 1x1 image, so (0, 0) is the only choice.
    val cursor = Toolkit.getDefaultToolkit().createCustomCursor(image, Point(0, 0), "hidden")
        ?: Cursor.getDefaultCursor()
    PointerIcon(cursor)
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ArcheryTimerWindow(onExit: () -> Unit) {
    val container = remember { DesktopContainer() }
    val platform = remember {
        DesktopPlatformUi(keepAwake = container.keepAwake, versionLabel = AppVersion.label)
    }

    val placementStore = remember { WindowPlacementStore(AppDirs.data) }
    val saved = remember { placementStore.load() }
    val windowState = rememberWindowState(
        placement = if (saved.fullscreen) WindowPlacement.Fullscreen
        else if (saved.maximized) WindowPlacement.Maximized else WindowPlacement.Floating,
        position = saved.visiblePosition()?.let { (x, y) -> WindowPosition(x.dp, y.dp) }
            ?: WindowPosition.PlatformDefault,
        size = DpSize(saved.width.dp, saved.height.dp),
    )
    // The placement to return to when leaving fullscreen: starts from persisted, maximized state.
    val preFullscreen = remember {
        // After a launch straight into fullscreen, toggleFullscreen has recorded nothing, so this
        // initial value is what Esc or F11 returns to.
        mutableStateOf(if (saved.maximized) WindowPlacement.Maximized else WindowPlacement.Floating)
    }
    // Set on close; from then on the window is no longer composed.
    val shuttingDown = remember { mutableStateOf(false) }
    val icon = remember { appIcon() }
    val language by container.settings.languageFlow.collectAsState(container.settings.language)
    val strings = remember(language) { container.languages.localizer(language) }
    LaunchedEffect(Unit) {
        // drop(1) skips the first emission, the state just restored from disk, so startup writes
        // nothing. The 1 s debounce turns a drag or resize into one save after the window settles.
        snapshotFlow { Triple(windowState.placement, windowState.position, windowState.size) }
            .drop(1)
            .debounce(1_000)
            .collect { placementStore.save(current(windowState, placementStore, preFullscreen)) }
    }
    // Returning here drops the Window below from composition, so the window closes while
    // container.shutdown runs. The placement-saving effect above is still composed.
    if (shuttingDown.value) return

    // Saves the placement, then shuts the container down and exits.
    val onCloseRequest = remember(placementStore, windowState, container, onExit) {
        {
            // Saved immediately because a debounced save from the collector above may still be
            // pending and would be lost on exit.
            placementStore.save(current(windowState, placementStore, preFullscreen))
            shuttingDown.value = true
            container.shutdown(onExit)
        }
    }

    // A preview handler sees keys before focused content, which could otherwise consume Esc or
    // F11.
    val onPreviewKeyEvent = remember(windowState, platform) {
        { event: KeyEvent -> onKey(windowState, platform, preFullscreen, event) }
    }

    Window(
        onCloseRequest = onCloseRequest,
        state = windowState,
        title = "Archery Timer",
        icon = icon,
        onPreviewKeyEvent = onPreviewKeyEvent,
    ) {
        // Set once after the AWT window exists. The size is in AWT units and keeps manual resizing
        // from going below 360 x 480.
        LaunchedEffect(Unit) { window.minimumSize = Dimension(360, 480) }

        val fullscreen = windowState.placement == WindowPlacement.Fullscreen
        // Cursor auto-hide: track the last pointer move or enter across the whole window, and a
        // boolean timer that flips to true after 3 seconds of inactivity. Keying the timer on the
        // move time restarts it on every move. Windowed mode never hides the cursor
        // (hideCursor below), only the fullscreen button fades out.
        val lastMove = remember { mutableLongStateOf(System.nanoTime()) }
        val inactive = remember { mutableStateOf(false) }
        LaunchedEffect(lastMove.longValue) {
            // Cleared at once on each move so the cursor and the button come back immediately. The
            // timer then restarts from this move.
            inactive.value = false
            delay(CURSOR_HIDE_AFTER_MS)
            inactive.value = true
        }
        val hideCursor = fullscreen && inactive.value
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onPointerEvent(PointerEventType.Move, PointerEventPass.Initial) {
                    // The Initial pass reaches this Box before its children, so moves over any
                    // child still count as activity.
                    // Compose's own moves after a relayout (the button fading out) carry no native
                    // event and are left out, or the button would never hide.
                    if (it.nativeEvent != null) lastMove.longValue = System.nanoTime()
                }
                .onPointerEvent(PointerEventType.Enter, PointerEventPass.Initial) {
                    lastMove.longValue = System.nanoTime()
                }
                // While hidden, the blank cursor also overrides the icons of descendants.
                .pointerHoverIcon(if (hideCursor) BlankCursor else PointerIcon.Default, overrideDescendants = hideCursor),
        ) {
            ArcheryTimerApp(container, platform)
            // Fullscreen toggle, faded out while the pointer is inactive.
            AnimatedVisibility(
                visible = !inactive.value,
                modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                IconButton(
                    onClick = { toggleFullscreen(windowState, preFullscreen) },
                    modifier = Modifier.size(40.dp).background(Color.Black.copy(alpha = 0.25f), CircleShape),
                ) {
                    Icon(
                        imageVector = if (fullscreen) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
                        contentDescription = strings.fullscreenLabel(fullscreen),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Decodes the bundled `/icon.png`. Losing the icon is non-fatal, so a failure is logged and
 * yields no icon.
 */
private fun appIcon(): Painter? =
    runCatching {
        // A missing resource throws on !! inside runCatching, so it is logged the same way as a
        // failed decode.
        val bytes = DesktopContainer::class.java.getResourceAsStream("/icon.png")!!.use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }.onFailure { Log.w("window", "no app icon", it) }.getOrNull()

/**
 * Snapshot of the live window state to persist; while not floating, the last stored bounds are
 * kept.
 */
private fun current(
    state: WindowState,
    store: WindowPlacementStore,
    preFullscreen: MutableState<WindowPlacement>,
): SavedPlacement {
    val floating = state.placement == WindowPlacement.Floating
    // While maximized or fullscreen, the live size is the screen, not the floating bounds. The
    // stored ones are reloaded so that un-maximizing on the next launch restores them.
    val lastFloating = store.load()
    return SavedPlacement(
        x = if (floating) state.position.x.value.toInt() else lastFloating.x,
        y = if (floating) state.position.y.value.toInt() else lastFloating.y,
        width = if (floating) state.size.width.value.toInt() else lastFloating.width,
        height = if (floating) state.size.height.value.toInt() else lastFloating.height,
        maximized = state.placement == WindowPlacement.Maximized ||
            (state.placement == WindowPlacement.Fullscreen && preFullscreen.value == WindowPlacement.Maximized),
        fullscreen = state.placement == WindowPlacement.Fullscreen,
    )
}

private fun toggleFullscreen(state: WindowState, preFullscreen: MutableState<WindowPlacement>) {
    if (state.placement == WindowPlacement.Fullscreen) {
        state.placement = preFullscreen.value
    } else {
        // Recorded before switching so leaving fullscreen restores Maximized or Floating,
        // whichever it was.
        preFullscreen.value = state.placement
        state.placement = WindowPlacement.Fullscreen
    }
}

private fun onKey(
    state: WindowState,
    platform: DesktopPlatformUi,
    preFullscreen: MutableState<WindowPlacement>,
    event: KeyEvent,
): Boolean {
    // Only KeyDown is handled. Otherwise the matching KeyUp would toggle fullscreen straight back.
    if (event.type != KeyEventType.KeyDown) return false
    // The platform check keeps Ctrl+Meta+F from being taken as a fullscreen chord outside macOS.
    val macFullscreenChord = Os.current == Os.macOS && event.key == Key.F && event.isCtrlPressed && event.isMetaPressed
    return when {
        // F11, or ⌃⌘F on macOS, toggles fullscreen from anywhere in the window.
        event.key == Key.F11 || macFullscreenChord -> {
            toggleFullscreen(state, preFullscreen)
            true
        }
        // Esc leaves fullscreen first. Once windowed, it falls through to going back below.
        event.key == Key.Escape && state.placement == WindowPlacement.Fullscreen -> {
            toggleFullscreen(state, preFullscreen)
            true
        }
        // Escape goes back; handled only if back() consumed it.
        event.key == Key.Escape -> platform.back()
        else -> false
    }
}
