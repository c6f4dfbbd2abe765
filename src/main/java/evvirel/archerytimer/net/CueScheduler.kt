package evvirel.archerytimer.net

import evvirel.archerytimer.domain.ports.ScheduledSound
import evvirel.archerytimer.domain.session.Sound

/** The timer [CueScheduler] posts cues on: monotonic milliseconds and token-grouped actions. */
interface CueTimer {
    fun nowMillis(): Long

    /** Runs [action] at [atMillis] (on [nowMillis]'s scale), under [token]. */
    fun postAt(atMillis: Long, token: Any, action: () -> Unit)

    /** Drops every action posted under [token] that has not run. */
    fun cancel(token: Any)
}

/** Turns the timer's cue plan into posts on [timer]; [outputAudio] plays a sound now. */
class CueScheduler(
    private val timer: CueTimer,
    private val outputAudio: (Sound) -> Unit,
) {
    /** Every scheduled cue is posted under this one token. */
    private val token = Any()

    fun play(sound: Sound) = outputAudio(sound)

    fun preschedule(scheduled: List<ScheduledSound>) {
        val now = timer.nowMillis()
        for (cue in scheduled) {
            // elapsedNow() is negative while the mark lies ahead.
            val delay = (-cue.at.elapsedNow()).inWholeMilliseconds
            timer.postAt(now + delay, token) { outputAudio(cue.sound) }
        }
    }

    fun cancelScheduled() = timer.cancel(token)
}
