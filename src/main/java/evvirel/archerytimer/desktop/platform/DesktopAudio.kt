package evvirel.archerytimer.desktop.platform

import evvirel.archerytimer.domain.ports.AudioPort
import evvirel.archerytimer.domain.ports.IdlePort
import evvirel.archerytimer.domain.ports.ScheduledSound
import evvirel.archerytimer.domain.session.CuePlan
import evvirel.archerytimer.domain.session.Sound
import evvirel.archerytimer.net.CueScheduler
import evvirel.archerytimer.net.CueTimer
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.DataLine

/**
 * Plays sounds through Java Sound clips on a single audio thread; the timing of
 * scheduled cues is left to [CueScheduler].
 */
class DesktopAudio : AudioPort {

    /** One thread keeps cue order and avoids concurrency races on the clip map/counters. */
    private val executor = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "ArcheryTimer.audio").apply {
            // Daemon, so a pending cue never keeps the JVM from exiting.
            isDaemon = true
            priority = Thread.MAX_PRIORITY
        }
    }.apply { removeOnCancelPolicy = true }

    /** Several clips per sound, round-robined, so quick repeats of a sound don't cut
     *  each other off. Replaced wholesale on load. */
    @Volatile
    private var clips: Map<Sound, List<Clip>> = emptyMap()
    /**
     * Next round-robin index per sound; updated only on the audio thread.
     */
    private val next = ConcurrentHashMap<Sound, Int>()

    private val scheduler = CueScheduler(
        timer = object : CueTimer {
            /** Scheduled futures per token, so cancel(token) can stop them all at once. */
            private val posted = ConcurrentHashMap<Any, MutableList<ScheduledFuture<*>>>()

            // Monotonic milliseconds; only differences matter, so wall-clock changes don't shift
            // cues.
            override fun nowMillis(): Long = System.nanoTime() / 1_000_000
            override fun postAt(atMillis: Long, token: Any, action: () -> Unit) {
                // A time already past runs at once instead of being dropped.
                val delay = (atMillis - nowMillis()).coerceAtLeast(0)
                val future = executor.schedule({ action() }, delay, TimeUnit.MILLISECONDS)
                // Futures for one token share a list until cancel removes it; a later post starts
                // a new list.
                posted.computeIfAbsent(token) {
                    Collections.synchronizedList(mutableListOf<ScheduledFuture<*>>())
                }.add(future)
            }
            override fun cancel(token: Any) {
                // Running actions are not interrupted; with removeOnCancelPolicy, cancelled
                // futures leave the queue at once.
                posted.remove(token)?.let { futures -> synchronized(futures) { futures.forEach { it.cancel(false) } } }
            }
        },
        outputAudio = { sound -> executor.execute { output(sound) } },
    )

    init {
        // Queued first on the single thread, so every later output sees the loaded map.
        executor.execute { load() }
    }

    override fun play(sound: Sound) = scheduler.play(sound)
    override fun preschedule(scheduled: List<ScheduledSound>) = scheduler.preschedule(scheduled)
    override fun cancelScheduled() = scheduler.cancelScheduled()

    private fun output(sound: Sound) {
        // A sound that failed to load plays nothing.
        val set = clips[sound] ?: return
        // The first merge stores 1, then (1+1)%2=0, so two clips go 1,0,1,0; the outer modulo
        // keeps a single clip at index 0.
        val index = next.merge(sound, 1) { a, b -> (a + b) % set.size }!! % set.size
        val clip = set[index]
        // Rewind and replay: restart the clip even if it is still tailing the previous cue.
        clip.stop()
        clip.framePosition = 0
        clip.start()
    }

    /**
     * Decodes every sound into [CLIPS_PER_SOUND] clips on the audio thread, swaps in the
     * new map and logs how long it took.
     */
    private fun load() {
        val started = System.nanoTime()
        val loaded = LinkedHashMap<Sound, List<Clip>>()
        for (sound in allSounds) {
            // Failed opens are dropped, so a sound may have fewer clips, and one with none is left
            // out of the map.
            val set = (0 until CLIPS_PER_SOUND).mapNotNull { openClip(fileName(sound)) }
            if (set.isNotEmpty()) loaded[sound] = set
        }
        // One volatile write publishes the whole finished map.
        clips = loaded
        val format = loaded.values.firstOrNull()?.firstOrNull()?.format
        // For example 176400 bytes * 1000 / (4 bytes * 44100 Hz) = 1000 ms.
        val bufferMs = loaded.values.firstOrNull()?.firstOrNull()?.let {
            // Length of one clip's buffer in milliseconds.
            (it.bufferSize.toLong() * 1000) / (it.format.frameSize.toLong() * it.format.sampleRate.toLong())
        }
        Log.i(TAG, "loaded ${loaded.size}/${allSounds.size} sounds in ${(System.nanoTime() - started) / 1_000_000} ms " +
            "(format: ${format ?: "none"}, clip buffer: ${bufferMs ?: "?"} ms)")
    }

    private fun openClip(file: String): Clip? =
        try {
            val resource = DesktopAudio::class.java.getResourceAsStream("/$RESOURCE_DIR/$file")
                ?: error("missing resource $RESOURCE_DIR/$file")
            AudioSystem.getAudioInputStream(BufferedInputStream(resource)).use { stream ->
                val clip = AudioSystem.getLine(DataLine.Info(Clip::class.java, stream.format)) as Clip
                clip.open(stream)
                clip
            }
        } catch (e: Throwable) {
            Log.w(TAG, "could not open $file", e)
            null
        }

    /** A clip of silence, looped by [warmth] to keep the output device awake. */
    private fun silence(): Clip? = try {
        // 44.1 kHz, 16-bit, stereo, signed little-endian: 4 bytes per frame, so one second is
        // 176400 bytes.
        val format = AudioFormat(44100f, 16, 2, true, false)
        // One second of digital zeros, so the loop itself contributes nothing audible.
        val bytes = ByteArray((format.frameSize * format.sampleRate).toInt())
        val audio = AudioInputStream(ByteArrayInputStream(bytes), format, bytes.size / format.frameSize.toLong())
        val clip = AudioSystem.getLine(DataLine.Info(Clip::class.java, format)) as Clip
        clip.open(audio)
        clip
    } catch (e: Throwable) {
        Log.w(TAG, "could not open the keep-warm loop", e)
        null
    }

    /**
     * Keeps a silent loop playing while anyone holds it. Holds and releases run on
     * [executor], so they can never interleave.
     */
    val warmth: IdlePort = object : IdlePort {
        private var holders = 0
        private var loop: Clip? = null

        override fun begin() {
            executor.execute {
                holders += 1
                // Only the first holder starts the loop; if it can't open, later holders don't
                // retry until the count returns to zero.
                if (holders == 1) {
                    silence()?.let {
                        it.loop(Clip.LOOP_CONTINUOUSLY)
                        loop = it
                    }
                }
            }
        }

        override fun end() {
            executor.execute {
                // Clamped so an unmatched end() can't drive the count negative.
                holders = maxOf(0, holders - 1)
                if (holders == 0) {
                    loop?.apply { stop(); close() }
                    loop = null
                }
            }
        }
    }

    companion object {
        private const val TAG = "audio"
        private const val CLIPS_PER_SOUND = 2
        const val RESOURCE_DIR = "sounds"

        /** Maps a sound to its resource file name. */
        fun fileName(sound: Sound): String = when (sound) {
            Sound.alert -> "alert.wav"
            Sound.alarm -> "alarm.wav"
            Sound.bip -> "little_bip.wav"
            is Sound.voice -> when (sound.seconds) {
                1 -> "one.wav"
                2 -> "two.wav"
                3 -> "three.wav"
                4 -> "four.wav"
                5 -> "five.wav"
                10 -> "ten.wav"
                // Any other count names a file that doesn't exist, so loading it logs a warning.
                else -> "missing-voice-${sound.seconds}.wav"
            }
        }

        val allSounds: List<Sound> =
            listOf(Sound.alert, Sound.alarm, Sound.bip) + CuePlan.countdownMarks.map { Sound.voice(it) }
    }
}
