/*
 * Builds two complete desktop containers in separate temporary directories. The host turns on
 * sharing, and the controller opens its pairing link, connects, starts the timer and stops
 * driving. A relaunch of the host from its directory must then offer the same link. Every call
 * into a container is made on the Swing dispatcher, while the test waits on flows from the
 * runBlocking thread.
 */
package evvirel.archerytimer.desktop.composition

import evvirel.archerytimer.domain.session.Phase
import evvirel.archerytimer.domain.session.TimerAction
import evvirel.archerytimer.ui.OpenedLink
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The program's own wiring: two containers on this machine (mDNS on 127.0.0.1, see the pom). */
class DesktopContainerTest {
    private suspend fun container(dir: Path) = withContext(Dispatchers.Swing) { DesktopContainer(dir) }

    /** Quits as the window does, then releases the mDNS socket. */
    private suspend fun DesktopContainer.quit() {
        // shutdown reports completion through its callback, so the mDNS socket is closed only
        // after that callback has run.
        val done = CompletableDeferred<Unit>()
        withContext(Dispatchers.Swing) { shutdown { done.complete(Unit) } }
        done.await()
        mdns.close()
    }

    @Test
    fun `a shared timer is opened by its pairing link, driven, and comes back shared at launch`() = runBlocking {
        val hostDir = Files.createTempDirectory("host")
        val host = container(hostDir)
        val controller = container(Files.createTempDirectory("controller"))
        withTimeout(20.seconds) {
            withContext(Dispatchers.Swing) {
                // The padded name comes back trimmed, both in the peer name and in the link.
                host.rename("  Range 1 ")
                host.host.setSharing(true)
            }
            // The link stays empty until sharing is on and a link can be built.
            val link = host.pairingLink.first { it.isNotEmpty() }
            withContext(Dispatchers.Swing) { controller.openLink(link) }
            val opened = controller.openedLink.value as OpenedLink.Host
            assertEquals("Range 1", opened.peer.name)
            withContext(Dispatchers.Swing) {
                controller.host.driveRemotes()
                controller.connect(opened.peer, opened.code, typed = false)
            }
            // Waits until the single fleet member's session reports connected, so that the start
            // action reaches the host.
            controller.fleet.membersFlow.first { it.isNotEmpty() }.single().session.connected.first { it }
            withContext(Dispatchers.Swing) { controller.host.perform(TimerAction.start) }
            // Both the host's own state and the controller's view of it must reach walkUp.
            host.host.state.first { it.phase == Phase.walkUp }
            controller.host.state.first { it.phase == Phase.walkUp }
            withContext(Dispatchers.Swing) { controller.stopDriving() }
            // After stopDriving, the controller's own timer reads ready and its fleet empties.
            assertEquals(Phase.ready, controller.host.state.value.phase)
            controller.fleet.membersFlow.first { it.isEmpty() }
        }
        controller.quit()
        host.quit()

        val again = container(hostDir)
        // The name is form-encoded with a plus for the space. The code must equal the one the
        // first host had, so both name and code came back from disk.
        withTimeout(10.seconds) { again.pairingLink.first { it.contains("name=Range+1") && it.contains("code=${host.host.pairingCode.value}") } }
        again.quit()
    }
}
