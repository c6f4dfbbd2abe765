/*
 * Checks that CueScheduler plays an immediate sound at once and turns prescheduled sounds into
 * CueTimer posts at wall-clock milliseconds. All the posts share one token, which a single cancel
 * removes.
 */
package evvirel.archerytimer.net

import evvirel.archerytimer.domain.ports.ScheduledSound
import evvirel.archerytimer.domain.session.Sound
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TestTimeSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CueSchedulerTest {
    @Test
    fun `cues are posted at their marks under one token and cancelled together`() {
        val posts = mutableListOf<Triple<Long, Any, () -> Unit>>()
        val cancelled = mutableListOf<Any>()
        val timer = object : CueTimer {
            // The fixed clock always reads 1_000 ms.
            override fun nowMillis() = 1_000L
            override fun postAt(atMillis: Long, token: Any, action: () -> Unit) { posts += Triple(atMillis, token, action) }
            override fun cancel(token: Any) { cancelled += token }
        }
        val played = mutableListOf<Sound>()
        val scheduler = CueScheduler(timer, played::add)
        val time = TestTimeSource()
        val start = time.markNow()

        // play goes straight to the sink without a post.
        scheduler.play(Sound.alert)
        scheduler.preschedule(listOf(ScheduledSound(Sound.bip, start + 2.seconds), ScheduledSound(Sound.voice(5), start + 5.seconds)))
        // The test time source has not moved, so the marks lie 2 s and 5 s ahead. Added to
        // nowMillis of 1_000, they give 3_000 and 6_000.
        assertEquals(listOf(3_000L, 6_000L), posts.map { it.first })
        // Running each posted action plays its sound, in order after the immediate one.
        posts.forEach { it.third() }
        assertEquals(listOf(Sound.alert, Sound.bip, Sound.voice(5)), played)
        scheduler.cancelScheduled()
        // Each distinct token is cancelled exactly once.
        assertEquals(posts.map { it.second }.distinct(), cancelled)
    }
}
