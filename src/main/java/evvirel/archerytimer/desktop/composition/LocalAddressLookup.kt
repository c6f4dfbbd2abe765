package evvirel.archerytimer.desktop.composition

import evvirel.archerytimer.net.LocalAddress

/** The host's current local address. */
internal class LocalAddressLookup {
    /**
     * Reads the address anew on every call; nothing is cached here.
     */
    fun lookup() = LocalAddress.current()
}
