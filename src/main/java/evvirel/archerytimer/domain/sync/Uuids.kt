package evvirel.archerytimer.domain.sync

import kotlin.uuid.Uuid

/** The canonical text of an id: lower-case hex with dashes, as stored and advertised. */
fun uuidString(uuid: Uuid): String = uuid.toString()
