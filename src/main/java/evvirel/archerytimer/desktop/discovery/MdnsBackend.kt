/*
 * Picks an mDNS implementation once and bundles its browser, advertiser and cleanup into one
 * object. select() takes a forced choice from a system property, falling back to an environment
 * variable, and otherwise prefers the native stack on Windows. The native stack is used only on
 * Windows when WindowsDnsApi reports it available; every other path builds a jmDNS stack. Callers
 * should call close() when finished.
 */
package evvirel.archerytimer.desktop.discovery

import evvirel.archerytimer.desktop.platform.DeviceIdentity
import evvirel.archerytimer.desktop.platform.Log
import evvirel.archerytimer.desktop.platform.Os
import evvirel.archerytimer.net.ServiceAdvertiser

/**
 * Wybrany stos mDNS: jego [label], przeglądacz, ogłaszacz i sprzątanie przy zamknięciu.
 */
class MdnsBackend private constructor(
    val label: String,
    val browser: ServiceBrowser,
    val advertiser: ServiceAdvertiser,
    private val onClose: () -> Unit,
) {
    fun close() = onClose()

    companion object {
        private const val TAG = "mdns"

        /** Właściwość `archerytimer.mdns` lub zmienna `ARCHERYTIMER_MDNS` wymusza "native"
         *  albo "jmdns"; bez nich na Windows próbowany jest stos natywny. */
        fun select(): MdnsBackend {
            // The property wins over the variable. The value is trimmed and lowercased, so "
            // Native " selects native, and an unrecognised value acts as if nothing was set.
            val forced = (System.getProperty("archerytimer.mdns") ?: System.getenv("ARCHERYTIMER_MDNS"))
                ?.trim()?.lowercase()
            val wantNative = when (forced) {
                "native" -> true
                "jmdns" -> false
                else -> Os.current == Os.windows
            }
            if (wantNative && Os.current == Os.windows && WindowsDnsApi.isAvailable) {
                Log.i(TAG, "mDNS: Windows DNS-SD API${forced?.let { " (forced)" } ?: ""}")
                return MdnsBackend(
                    label = "windows-dnssd",
                    browser = WindowsBrowser(),
                    advertiser = WindowsAdvertiser(),
                    onClose = {},
                )
            }
            // Reached only when native was wanted on Windows but the API check above failed.
            if (wantNative && Os.current == Os.windows) {
                // Brak natywnego API DNS-SD — zostaje jmDNS.
                Log.w(TAG, "mDNS: the Windows DNS-SD API is missing (Windows 10 before 1903?); using jmDNS")
            } else if (wantNative) {
                Log.w(TAG, "mDNS: native requested but this is not Windows; using jmDNS")
            }

            // Browser and advertiser share this one stack, so onClose shuts both down.
            val stack = JmdnsStack(DeviceIdentity.systemName())
            Log.i(TAG, "mDNS: jmDNS${if (forced == "jmdns") " (forced)" else ""}")
            return MdnsBackend(
                label = "jmdns",
                browser = JmdnsBrowser(stack),
                advertiser = JmdnsAdvertiser(stack),
                onClose = stack::close,
            )
        }
    }
}
