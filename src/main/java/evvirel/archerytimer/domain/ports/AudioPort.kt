package evvirel.archerytimer.domain.ports

import evvirel.archerytimer.domain.session.Sound
import kotlin.time.ComparableTimeMark

/** A [sound] to play at the monotonic mark [at]. */
data class ScheduledSound(val sound: Sound, val at: ComparableTimeMark)

/** Plays the timer's cues; scheduled ones are queued ahead so they land on time. */
interface AudioPort {
    fun play(sound: Sound)

    /** Queues [scheduled] (added to what is queued already). */
    fun preschedule(scheduled: List<ScheduledSound>)

    /** Drops every queued cue that has not played yet. */
    fun cancelScheduled()
}
