package evvirel.archerytimer.domain.session

import evvirel.archerytimer.domain.sync.WallTime
import kotlinx.serialization.Serializable

/** Where a round stands. */
@Serializable
enum class Phase { ready, walkUp, shooting, warning, endOver }

/** The two shooting details of a two-detail round. */
@Serializable
enum class Detail {
    ab, cd;

    val other: Detail get() = if (this == ab) cd else ab
}

/** What the user (or a controller) asks the timer to do. */
@Serializable
enum class TimerAction { start, pause, resume, next, stop }

/**
 * A controller's line assignment for a driven timer: its [line] of [count], and the detail it
 * runs first each end ([first]; null when the round has one detail).
 */
@Serializable
data class LineAssignment(val line: Int, val count: Int, val first: Detail?)

/**
 * The timer as it stands, clock-based rather than ticking: while running, [endsAt] is the wall
 * time the phase (shooting with its warning; at [Phase.endOver], the auto-restart wait) ends; while paused or ready,
 * [remainingMillis] is what is left. Sent as is to the timers and controllers that follow it.
 */
@Serializable
data class TimerSnapshot(
    val phase: Phase = Phase.ready,
    /** The detail at the line now; null with one detail. */
    val detail: Detail? = null,
    /** The end, from 1; 0 before the first start. */
    val end: Int = 0,
    val endsAt: WallTime? = null,
    val remainingMillis: Long = 0,
    val paused: Boolean = false,
    /** The line assignment this timer follows, if a controller gave one. */
    val line: LineAssignment? = null,
    val presetId: String? = null,
    val presetTitle: String? = null,
) {
    /** Milliseconds left at [now], never negative. */
    fun remainingAt(now: WallTime): Long =
        if (paused || endsAt == null) remainingMillis
        else (endsAt - now).inWholeMilliseconds.coerceAtLeast(0)
}
