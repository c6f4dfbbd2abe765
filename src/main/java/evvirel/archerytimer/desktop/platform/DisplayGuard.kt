package evvirel.archerytimer.desktop.platform

import evvirel.archerytimer.domain.ports.IdlePort
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The desktop [IdlePort]: while at least one holder is active, [keepScreenOn] is true,
 * asking the window to keep the display awake. It counts nested [begin]/[end] calls.
 */
class DisplayGuard : IdlePort {
    private val lock = Any()
    private var holders = 0

    private val _keepScreenOn = MutableStateFlow(false)
    val keepScreenOn: StateFlow<Boolean> = _keepScreenOn.asStateFlow()

    /**
     * The count and the flag change under one lock, so concurrent begin and end cannot publish a
     * stale value.
     */
    override fun begin() = synchronized(lock) {
        holders += 1
        _keepScreenOn.value = true
    }

    override fun end() = synchronized(lock) {
        // An unmatched end leaves the count at zero rather than negative, so the next begin turns
        // the flag back on.
        holders = maxOf(0, holders - 1)
        _keepScreenOn.value = holders > 0
    }
}
