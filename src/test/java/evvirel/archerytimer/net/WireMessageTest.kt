/*
 * Checks that every WireMessage case encodes to a single line and decodes back to an equal value.
 */
package evvirel.archerytimer.net

import evvirel.archerytimer.domain.ports.ControlMessage
import evvirel.archerytimer.domain.session.Detail
import evvirel.archerytimer.domain.session.LineAssignment
import evvirel.archerytimer.domain.session.Phase
import evvirel.archerytimer.domain.session.Preset
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.session.TimerSnapshot
import evvirel.archerytimer.domain.sync.TimerConfiguration
import evvirel.archerytimer.domain.sync.WallTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class WireMessageTest {
    @Test
    fun `every message survives one line of JSON`() {
        val configuration = TimerConfiguration(Preset.outdoor, true, true, false, true, "de", WallTime(1.5), 10)
        // Covers the three ControlMessage kinds, a state snapshot and both sides of a ping
        // exchange. The snapshot's line assignment has a null detail, so null fields must also
        // survive the round trip.
        val messages = listOf(
            WireMessage.Control(ControlMessage.Act(TimerAction.start, WallTime(1_700_000_000.25))),
            WireMessage.Control(ControlMessage.Configure(configuration)),
            WireMessage.Control(ControlMessage.Assign(LineAssignment(2, 3, Detail.cd))),
            WireMessage.State(TimerSnapshot(Phase.warning, Detail.ab, 4, WallTime(9.5), 0, false, LineAssignment(1, 2, null), "indoor", "Indoor")),
            WireMessage.Ping(WallTime(3.0)),
            WireMessage.Pong(WallTime(4.0)),
        )
        for (message in messages) {
            val line = WireMessage.encode(message)
            // Messages are framed one per line, so an encoded message must contain no newline.
            assertFalse('\n' in line)
            // Equality relies on value equality of the decoded message, fractional WallTime
            // seconds included.
            assertEquals(message, WireMessage.decode(line))
        }
    }
}
