/*
 * Wraps the container as a zero-argument function returning its timer configuration.
 */
package evvirel.archerytimer.desktop.composition

import evvirel.archerytimer.domain.sync.TimerConfiguration

/** The container's current timer configuration. */
private class ConfigurationSource(private val container: DesktopContainer) : () -> TimerConfiguration {
    /**
     * Queries the container anew on every call.
     */
    override fun invoke() = container.configuration()
}
