/*
 * Adapts LearnedEndpoints into a function that takes a pairing link and passes it to learn.
 */
package evvirel.archerytimer.desktop.composition

import evvirel.archerytimer.domain.sync.PairingLink
import evvirel.archerytimer.net.LearnedEndpoints

/** Remembers the endpoints a link carries. */
private class LinkRememberer(private val endpoints: LearnedEndpoints) : (PairingLink) -> Unit {
    override fun invoke(link: PairingLink) = endpoints.learn(link)
}
