package evvirel.archerytimer.domain.session

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Which cues a round plays, and when. */
object CuePlan {
    /** The spoken countdown: seconds left at which a number is said. */
    val countdownMarks: List<Int> = listOf(10, 5, 4, 3, 2, 1)

    /** A stretch of an end: [phase] of [detail] (null with one detail), [length] long. */
    data class Stage(val phase: Phase, val detail: Detail?, val length: Duration)

    /**
     * The stages of one end of [preset], the details shooting in [order] (one null entry with one
     * detail): walk-up, shooting, warning for each; empty stretches left out.
     */
    fun stages(preset: Preset, order: List<Detail?>): List<Stage> = order.flatMap { detail ->
        val warning = preset.warningSeconds.coerceIn(0, preset.shootingSeconds)
        listOf(
            Stage(Phase.walkUp, detail, preset.walkUpSeconds.seconds),
            Stage(Phase.shooting, detail, (preset.shootingSeconds - warning).seconds),
            Stage(Phase.warning, detail, warning.seconds),
        ).filter { it.length > Duration.ZERO }
    }

    /**
     * The cues of an end made of [stages], as offsets from its start, in time order: the alert at
     * each walk-up, a bip when shooting and when the warning starts, the spoken countdown before
     * each detail's shooting ends when [voice] (marks shorter than its shooting time), the alarm
     * when the end is over.
     */
    fun cues(stages: List<Stage>, voice: Boolean): List<Pair<Duration, Sound>> = buildList {
        var at = Duration.ZERO
        var shooting = Duration.ZERO
        stages.forEachIndexed { i, stage ->
            add(at to if (stage.phase == Phase.walkUp) Sound.alert else Sound.bip)
            at += stage.length
            if (stage.phase == Phase.walkUp) return@forEachIndexed
            shooting += stage.length
            if (stages.getOrNull(i + 1)?.phase == Phase.warning) return@forEachIndexed
            if (voice) countdownMarks.filter { it.seconds < shooting }.forEach { add(at - it.seconds to Sound.voice(it)) }
            shooting = Duration.ZERO
        }
        add(at to Sound.alarm)
    }.sortedBy { it.first }
}
