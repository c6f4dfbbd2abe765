package evvirel.archerytimer.net

import evvirel.archerytimer.domain.ports.ControlMessage
import evvirel.archerytimer.domain.session.TimerSnapshot
import evvirel.archerytimer.domain.sync.WallTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** What host and controller exchange, one JSON object a line. */
@Serializable
internal sealed class WireMessage {
    /** Controller to host: a command. */
    @Serializable
    @SerialName("control")
    data class Control(val message: ControlMessage) : WireMessage()

    /** Host to controller: the timer's state, in the host's wall time. */
    @Serializable
    @SerialName("state")
    data class State(val snapshot: TimerSnapshot) : WireMessage()

    /** Controller to host, first thing after the handshake: the controller's wall time. */
    @Serializable
    @SerialName("ping")
    data class Ping(val wall: WallTime) : WireMessage()

    /** The host's answer to [Ping]: its own wall time. */
    @Serializable
    @SerialName("pong")
    data class Pong(val wall: WallTime) : WireMessage()

    companion object {
        fun encode(message: WireMessage): String = Json.encodeToString(serializer(), message)

        fun decode(line: String): WireMessage = Json.decodeFromString(serializer(), line)
    }
}
