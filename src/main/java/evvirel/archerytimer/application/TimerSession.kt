package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.AudioPort
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.HapticPort
import evvirel.archerytimer.domain.ports.IdlePort
import evvirel.archerytimer.domain.ports.ScheduledSound
import evvirel.archerytimer.domain.ports.StoredSettings
import evvirel.archerytimer.domain.session.CuePlan
import evvirel.archerytimer.domain.session.Detail
import evvirel.archerytimer.domain.session.HapticKind
import evvirel.archerytimer.domain.session.LineAssignment
import evvirel.archerytimer.domain.session.Phase
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.session.TimerSnapshot
import evvirel.archerytimer.domain.sync.WallTime
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The round timer: each end runs the stages of [CuePlan.stages] (walk-up, shooting, warning, per
 * detail) and then is over. Time comes from [clock] marks: one coroutine on [scope] sleeps to the
 * running stage's end, and [snapshot] changes only at transitions and actions. The cues of the
 * rest of the end are queued ahead on [pause] (the audio port) whenever it (re)starts running;
 * [idle] is held while it runs, auto-restart waits included. Call it on [scope]'s thread.
 */
class TimerSession(
    configuration: StoredSettings,
    private val clock: ClockPort,
    private val pause: AudioPort,
    private val haptics: HapticPort,
    private val idle: IdlePort,
    private val scope: CoroutineScope,
) {
    private var settings = configuration
    private var line: LineAssignment? = null
    private var end = 0
    private var stages: List<CuePlan.Stage> = emptyList()

    /** The current stage; `stages.size` once the end is over. */
    private var index = 0

    /** The wait after this end before the next starts by itself; null: it waits for start. */
    private var restartDelay: Duration? = null
    private var running = false
    private var paused = false

    /** While running: when the stage (or the auto-restart wait) ends. */
    private lateinit var stageEnd: ComparableTimeMark

    /** While paused: what was left of it. */
    private var left = Duration.ZERO
    private var runner: Job? = null

    private val state = MutableStateFlow(TimerSnapshot(remainingMillis = shootingMillis()))

    /** The timer as it stands, in local wall time; presetId and presetTitle stay null. */
    val snapshot: StateFlow<TimerSnapshot> = state.asStateFlow()

    /**
     * Applies [action] now, or at the wall time [at] when that is still to come. start begins the
     * next end (from ready or end over), next ends the phase now (or starts the next end during an
     * auto-restart wait), stop returns to ready and end 0, keeping the line assignment.
     */
    fun perform(action: TimerAction, at: WallTime? = null) {
        val wait = at?.let { it - clock.wallNow() }
        if (wait == null || wait <= Duration.ZERO) apply(action)
        else {
            val mark = clock.now + wait
            scope.launch {
                clock.sleep(mark)
                apply(action)
            }
        }
    }

    /**
     * Sounds and voice take effect at once; preset, details and auto restart from the next end
     * (and at once for the time shown when ready).
     */
    fun configure(settings: StoredSettings) {
        val old = this.settings
        this.settings = settings
        val cuesChanged = old.soundsEnabled != settings.soundsEnabled ||
            old.voiceCountdownEnabled != settings.voiceCountdownEnabled
        if (running && cuesChanged) cue(playNow = false)
        if (end == 0) publish()
    }

    /**
     * Follows a controller's [assignment]: its `first` detail opens every end from the next; null
     * (no controller left) goes back to the own alternation.
     */
    fun assign(assignment: LineAssignment?) {
        line = assignment
        publish()
    }

    private fun apply(action: TimerAction) {
        val over = end > 0 && index == stages.size
        when (action) {
            TimerAction.start -> if ((end == 0 || over) && !paused) beginEnd(clock.now)
            TimerAction.pause -> if (running) {
                left = (stageEnd - clock.now).coerceAtLeast(Duration.ZERO)
                halt()
                pause.cancelScheduled()
                paused = true
                publish()
            }
            TimerAction.resume -> if (paused) {
                paused = false
                hold()
                stageEnd = clock.now + left
                cue(playNow = false)
                publish()
            }
            TimerAction.next -> when {
                over -> if (running || paused) beginEnd(clock.now)
                end > 0 -> skip()
            }
            TimerAction.stop -> {
                halt()
                pause.cancelScheduled()
                paused = false
                end = 0
                stages = emptyList()
                index = 0
                publish()
            }
        }
        runner?.cancel()
        runner = if (running) scope.launch { runOn() } else null
    }

    /** Sleeps to each stage's end and moves on, until the end is over without auto restart. */
    private suspend fun runOn() {
        while (running) {
            clock.sleep(stageEnd)
            if (index < stages.size) enter(index + 1, stageEnd, cued = false)
            else beginEnd(stageEnd)
        }
    }

    /**
     * Ends the current stage now and runs on (from pause too); shooting and its warning end
     * together, so the next detail walks up or the end is over.
     */
    private fun skip() {
        var next = index + 1
        if (stages[index].phase == Phase.shooting && stages.getOrNull(next)?.phase == Phase.warning) next++
        paused = false
        hold()
        enter(next, clock.now, cued = true)
    }

    /** Starts the next end at [from], the first detail by assignment or by alternation. */
    private fun beginEnd(from: ComparableTimeMark) {
        end += 1
        val first = line?.first ?: if (end % 2 == 0) Detail.cd else Detail.ab
        val details = if (settings.competitionMode) settings.activePreset.details else 1
        stages = CuePlan.stages(settings.activePreset, if (details == 2) listOf(first, first.other) else listOf(null))
        restartDelay = if (settings.autoRestart) settings.autoRestartDelay.seconds else null
        paused = false
        hold()
        enter(0, from, cued = true)
    }

    /** Moves to stage [i] at [from]; [cued]: its start cue plays now and the rest are queued anew. */
    private fun enter(i: Int, from: ComparableTimeMark, cued: Boolean) {
        index = i
        if (i < stages.size) {
            stageEnd = from + stages[i].length
            haptics.fire(HapticKind.phaseChange)
        } else {
            haptics.fire(HapticKind.endOver)
            val delay = restartDelay
            if (delay != null) stageEnd = from + delay else halt()
        }
        if (cued) cue(playNow = true)
        publish()
    }

    private fun hold() {
        if (!running) idle.begin()
        running = true
    }

    /** Stops running; queued cues stay (the end's last ones are due right now). */
    private fun halt() {
        if (running) idle.end()
        running = false
    }

    /** Queues the rest of this end's cues anew; [playNow]: plays the one at the current stage's start. */
    private fun cue(playNow: Boolean) {
        pause.cancelScheduled()
        if (!settings.soundsEnabled) return
        val cues = CuePlan.cues(stages, settings.voiceCountdownEnabled)
        val started = offset(index)
        if (playNow) cues.filter { it.first == started }.forEach { pause.play(it.second) }
        if (!running || index == stages.size) return
        val base = stageEnd - offset(index + 1)
        val now = clock.now
        val ahead = cues.map { (at, sound) -> ScheduledSound(sound, base + at) }.filter { it.at > now }
        if (ahead.isNotEmpty()) pause.preschedule(ahead)
    }

    /** When stage [i] starts, from the start of the end. */
    private fun offset(i: Int): Duration =
        stages.take(i).fold(Duration.ZERO) { sum, stage -> sum + stage.length }

    private fun shootingMillis(): Long = settings.activePreset.shootingSeconds * 1000L

    private fun publish() {
        val stage = stages.getOrNull(index)
        // Shooting shows its whole time left, the warning that follows included.
        val warning = stages.getOrNull(index + 1)?.takeIf { stage?.phase == Phase.shooting && it.phase == Phase.warning }
        val tail = warning?.length ?: Duration.ZERO
        state.value = TimerSnapshot(
            phase = if (end == 0) Phase.ready else stage?.phase ?: Phase.endOver,
            detail = stage?.detail,
            end = end,
            endsAt = if (running) clock.wallNow() + (stageEnd - clock.now) + tail else null,
            remainingMillis = when {
                end == 0 -> shootingMillis()
                paused -> (left + tail).inWholeMilliseconds
                running -> (stageEnd - clock.now + tail).inWholeMilliseconds
                else -> 0
            },
            paused = paused,
            line = line,
        )
    }
}
