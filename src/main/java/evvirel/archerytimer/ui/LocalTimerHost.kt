/*
 * Tracks which timer this window commands: its own, shared through the coordinator, or the timers
 * it drives. The choice lives in a StateFlow, and every change asks the coordinator to republish.
 * A coroutine started in init combines that flag with the coordinator's state and holds the
 * display while a driven timer runs unpaused, waking the window to the timer when the hold begins.
 * Actions and sharing pass straight to the coordinator.
 */
package evvirel.archerytimer.ui

import evvirel.archerytimer.application.HostCoordinator
import evvirel.archerytimer.application.SettingsStore
import evvirel.archerytimer.application.TimerSession
import evvirel.archerytimer.application.usecases.ApplySettings
import evvirel.archerytimer.domain.ports.ClockPort
import evvirel.archerytimer.domain.ports.IdlePort
import evvirel.archerytimer.domain.ports.SyncError
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.domain.session.TimerSnapshot
import evvirel.archerytimer.domain.sync.PeerDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * The timer this window shows and commands: its own, shared through [coordinator], or, while
 * [remoteControlling], the timers it drives (the coordinator relays and follows them).
 * While driving a running timer it holds [display] itself, as the local session then stands idle.
 */
class LocalTimerHost(
    private val session: TimerSession,
    private val coordinator: HostCoordinator,
    private val settings: SettingsStore,
    private val applySettings: ApplySettings,
    private val display: IdlePort,
    val keepScreenOn: StateFlow<Boolean>,
    private val clock: ClockPort,
    scope: CoroutineScope,
    val connectedPeers: StateFlow<List<PeerDescriptor>>,
    val batterySaver: StateFlow<Boolean>,
    private val wakeToTimer: () -> Unit,
) {
    /**
     * Read from the coordinator on each access, not cached here.
     */
    val sharing: StateFlow<Boolean> get() = coordinator.sharing
    val pairingCode: StateFlow<String?> get() = coordinator.pairingCode
    val sharingFailure: StateFlow<SyncError?> get() = coordinator.sharingFailure
    val state: StateFlow<TimerSnapshot> get() = coordinator.state

    private val _remoteControlling = MutableStateFlow(false)
    val remoteControllingFlow: StateFlow<Boolean> = _remoteControlling.asStateFlow()

    /** This window's actions go to the driven timers; the shown timer follows at once. */
    var remoteControlling: Boolean
        get() = _remoteControlling.value
        set(value) {
            // Stored before republish, so the new mode is already set when republish runs.
            _remoteControlling.value = value
            coordinator.republish()
        }

    init {
        scope.launch {
            // Whether this coroutine holds the display; begin and end run only on a change, so
            // they stay paired.
            var held = false
            try {
                // Pausing a driven timer ends the hold, and resuming begins it again and wakes the
                // window; distinctUntilChanged skips repeats of the same value.
                combine(_remoteControlling, coordinator.state) { remote, shown ->
                    remote && shown.endsAt != null && !shown.paused
                }.distinctUntilChanged().collect { running ->
                    if (running && !held) {
                        display.begin()
                        wakeToTimer()
                    } else if (!running && held) {
                        display.end()
                    }
                    held = running
                }
            } finally {
                // Releases the display when the scope is cancelled while holding it.
                if (held) display.end()
            }
        }
    }

    fun setSharing(on: Boolean) = coordinator.share(on)

    fun perform(action: TimerAction) = coordinator.perform(action)

    fun driveRemotes() {
        remoteControlling = true
    }

    fun openLocalTimer() {
        remoteControlling = false
    }
}
