package evvirel.archerytimer.desktop.composition

/** Releases the mDNS instance on the way out. */
internal class MdnsCloser(private val container: DesktopContainer) {
    fun close() {
        // This does not suspend, so it can run outside any coroutine.
        container.mdns.close()
    }
}
