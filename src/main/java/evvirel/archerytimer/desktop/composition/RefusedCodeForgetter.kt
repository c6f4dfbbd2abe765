package evvirel.archerytimer.desktop.composition

import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.PeerDescriptor

import kotlinx.coroutines.flow.FlowCollector

/** Drops the saved code of a peer whose failure is a refused code. */
private class RefusedCodeForgetter(private val container: DesktopContainer) : FlowCollector<Pair<PeerDescriptor, SyncError?>> {
    override suspend fun emit(value: Pair<PeerDescriptor, SyncError?>) {
        val (peer, error) = value
        // A null error means no failure. Only refused codes drop the saved code; other errors keep
        // it.
        if (error != null && error.isRefusedCode()) container.settings.forgetCode(peer.id)
    }
}
