/*
 * Gathers session failures from every fleet member into one flow, tagging each value with its
 * member's device.
 */
package evvirel.archerytimer.desktop.composition

import evvirel.archerytimer.application.RemoteFleet
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.sync.PeerDescriptor

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

private class RefusedCodeMerger {
    /** Emits every member's failures, each paired with that member's peer. */
    suspend fun FlowCollector<Pair<PeerDescriptor, SyncError?>>.mergeFailures(members: List<RemoteFleet.Member>) {
        // merge runs all sources concurrently, so pairs interleave by arrival; with no members it
        // completes without emitting.
        emitAll(merge(*members
            .map { member ->
                member.session.failureFlow.map { error -> member.device to error }
            }
            .toTypedArray(),
        ))
    }
}
