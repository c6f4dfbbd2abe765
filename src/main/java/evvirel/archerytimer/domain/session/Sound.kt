package evvirel.archerytimer.domain.session

/** A cue the timer plays: the phase signals and the spoken countdown. */
sealed class Sound {
    /** Walk-up: the next detail comes to the line. */
    data object alert : Sound()

    /** The end is over: stop shooting, collect arrows. */
    data object alarm : Sound()

    /** Shooting starts, or the warning time begins. */
    data object bip : Sound()

    /** A spoken number: [seconds] left. */
    data class voice(val seconds: Int) : Sound()
}
