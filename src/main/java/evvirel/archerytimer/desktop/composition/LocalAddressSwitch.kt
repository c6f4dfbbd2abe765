/*
 * Maps a sharing flag to a single emission: null when off, else the looked-up local address.
 */
package evvirel.archerytimer.desktop.composition

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/* Flow adapters for DesktopContainer.localAddress. */

private class LocalAddressSwitch {
    /**
     * The lookup is deferred until collection.
     */
    suspend fun FlowCollector<String?>.switchAddress(sharing: Boolean) = emitAll(
        if (!sharing) flowOf(null)
        else flow { emit(LocalAddressLookup().lookup()) }
    )
}
