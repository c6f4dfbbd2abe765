package evvirel.archerytimer.desktop.composition

import evvirel.archerytimer.net.LocalAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Re-emits the machine's local address every five seconds. The lookup runs on
 * [Dispatchers.IO] rather than the collector's dispatcher.
 */
internal suspend fun FlowCollector<String>.emitLocalAddresses() {
    // Runs until the collecting coroutine is cancelled. The same address is re-emitted even when
    // unchanged.
    while (true) {
        val address = withContext(Dispatchers.IO) { LocalAddress.current() }
        emit(address)
        delay(5_000)
    }
}
