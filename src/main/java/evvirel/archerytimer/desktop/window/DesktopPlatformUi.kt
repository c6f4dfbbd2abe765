package evvirel.archerytimer.desktop.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberUpdatedState

import evvirel.archerytimer.desktop.platform.KeepAwake
import evvirel.archerytimer.ui.CodeScanner
import evvirel.archerytimer.ui.PlatformUi
import evvirel.archerytimer.ui.StoreTarget

/**
 * Desktop implementation of [PlatformUi].
 *
 * - [pastesLinks]: links are pasted rather than scanned.
 * - [offersStore]: no store target is offered here.
 * - [animationsOff]: animations stay on.
 *
 * Back handling goes through the [backs] registry: handlers are added on
 * composition and removed on disposal, and [back] invokes the most
 * recently registered handler that is currently enabled.
 */
class DesktopPlatformUi(
    private val keepAwake: KeepAwake,
    override val versionLabel: String,
) : PlatformUi {

    override val pastesLinks: Boolean = true

    override val codeScanner: CodeScanner?
        get() = super.codeScanner

    override val storeName: String = "Microsoft Store"

    override fun openStore(target: StoreTarget) {
        super.openStore(target)
    }

    override fun offersStore(target: StoreTarget): Boolean =
        false

    @Composable
    override fun animationsOff(): Boolean = false

    private val backs = mutableStateListOf<Back>()

    fun back(): Boolean {
        // Newest enabled handler wins; disabled ones are skipped, not blocking. Returns false when
        // none is enabled so the caller can handle back itself.
        val handler = backs.lastOrNull { it.enabled() } ?: return false
        handler.onBack()
        return true
    }

    @Composable
    override fun KeepScreenOn(keepOn: Boolean) {
        // Keyed on keepOn: a toggle disposes the old effect first, keeping begin and end paired.
        DisposableEffect(keepOn) {
            if (keepOn) keepAwake.begin()
            onDispose {
                // Release only what this effect took.
                if (keepOn) keepAwake.end()
            }
        }
    }

    @Composable
    override fun BackHandler(enabled: Boolean, onBack: () -> Unit) {
        // Hold the latest values so the enclosing DisposableEffect can
        // register once (at composition) and still see fresh state.
        val currentEnabled by rememberUpdatedState(enabled)
        val currentOnBack by rememberUpdatedState(onBack)

        // Keyed on Unit so the entry keeps its place when enabled or onBack changes; only leaving
        // composition removes it.
        DisposableEffect(Unit) {
            val entry = Back(
                enabled = { currentEnabled },
                onBack = { currentOnBack() },
            )
            backs.add(entry)
            // Back has identity equality, so this removes exactly this entry even beside an
            // identical one.
            onDispose { backs.remove(entry) }
        }
    }

    @Composable
    override fun NotificationPermissionRequest(wanted: Boolean, asked: () -> Unit) {
        // Reruns only when wanted changes; asked is reported straight away.
        LaunchedEffect(wanted) {
            if (wanted) asked()
        }
    }

    private class Back(val enabled: () -> Boolean, val onBack: () -> Unit)

    /** Store product id, left empty on desktop. */
    private companion object {
        const val STORE_PRODUCT_ID = ""
    }
}
