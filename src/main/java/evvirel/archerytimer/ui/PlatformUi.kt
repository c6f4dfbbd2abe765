package evvirel.archerytimer.ui

import androidx.compose.runtime.Composable

/** What the screens need from the platform they run on. */
interface PlatformUi {
    val versionLabel: String

    /** Pairing links are pasted as text (rather than scanned). */
    val pastesLinks: Boolean
    val codeScanner: CodeScanner? get() = null
    val storeName: String
    fun openStore(target: StoreTarget) {}
    fun offersStore(target: StoreTarget): Boolean

    /** True when the system asks for no animations. */
    @Composable
    fun animationsOff(): Boolean

    /** Keeps the display on while [keepOn]. */
    @Composable
    fun KeepScreenOn(keepOn: Boolean)

    /** While [enabled], a system back (Esc) calls [onBack]. */
    @Composable
    fun BackHandler(enabled: Boolean, onBack: () -> Unit)

    @Composable
    fun NotificationPermissionRequest(wanted: Boolean, asked: () -> Unit)
}
