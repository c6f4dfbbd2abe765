package evvirel.archerytimer.desktop.platform

import evvirel.archerytimer.domain.ports.IdlePort

/**
 * Several [IdlePort]s behind one; begin and end are passed to each part in order.
 */
class CompositeIdle(private val parts: List<IdlePort>) : IdlePort {
    /**
     * If one part throws, the parts after it are not called.
     */
    override fun begin() = parts.forEach { it.begin() }
    override fun end() = parts.forEach { it.end() }
}
