package evvirel.archerytimer.application

import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.session.Detail
import evvirel.archerytimer.domain.session.LineAssignment
import evvirel.archerytimer.domain.sync.PeerDescriptor
import kotlin.uuid.Uuid

/**
 * Line rotation over the driven timers: each gets a stable line number, in the order first
 * assigned; with two details the alternate timers run the other group first, and the order
 * changes over after each completed end unless a group is forced.
 *
 * [clock] is taken for the wiring's sake; the rotation follows ends, not time.
 */
class LineControl(clock: ClockPort) {
    /** Called on every change that the driven timers' assignments must follow. */
    var onLineChanged: () -> Unit = {}

    private var forced: Detail? = null

    /** The group that shoots first on every end; null: the order changes over after each end. */
    var group: Detail?
        get() = forced
        set(value) {
            forced = value
            onLineChanged()
        }

    /** Which group runs first this end when none is forced. */
    private var order = Detail.ab

    /** True once an assignment with groups was handed out for this end and no changeover done since. */
    var owesChangeover = false
        private set

    private val lines = LinkedHashMap<Uuid, Int>()

    /** After a completed end: the other group goes first. */
    fun changeOver() {
        order = order.other
        owesChangeover = false
        onLineChanged()
    }

    /** A new round: AB first again. */
    fun startOver() {
        order = Detail.ab
        owesChangeover = false
        onLineChanged()
    }

    /** Nothing follows anymore: no forced group, AB first, line numbers forgotten. */
    fun clear() {
        forced = null
        order = Detail.ab
        owesChangeover = false
        lines.clear()
    }

    fun assignment(device: PeerDescriptor, isAlternate: Boolean, usesGroups: Boolean, count: Int): LineAssignment {
        val line = lines.getOrPut(device.id) { lines.size + 1 }
        // A line number stays with its device, so the count never falls below the highest one.
        val lineCount = maxOf(count, lines.size)
        if (!usesGroups) return LineAssignment(line, lineCount, null)
        owesChangeover = true
        val current = forced ?: order
        return LineAssignment(line, lineCount, if (isAlternate) current.other else current)
    }
}

/** How the fleet reaches the line rotation: [consume] changes over, [clear] starts over. */
class LineChangeover(
    val groupForced: () -> Boolean,
    val owed: () -> Boolean,
    val consume: () -> Unit,
    val clear: () -> Unit,
)
