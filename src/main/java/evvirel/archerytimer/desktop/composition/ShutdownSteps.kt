package evvirel.archerytimer.desktop.composition

/**
 * Quit order: stop advertising, drop controller connections, then stop discovery.
 * Each step runs even if an earlier one failed; the result is that of the last step.
 */
internal class ShutdownSteps(private val container: DesktopContainer) {
    suspend fun stop(): Result<Unit> {
        runCatching { container.pskHost.stopAdvertising() }
        runCatching { container.fleet.disconnectAll() }
        // A success result does not show that advertising stopped or that controllers
        // disconnected.
        return runCatching { container.discovery.stop() }
    }
}
