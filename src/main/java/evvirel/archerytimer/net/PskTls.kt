package evvirel.archerytimer.net

import java.net.Socket
import java.security.SecureRandom
import org.bouncycastle.tls.AlertDescription
import org.bouncycastle.tls.BasicTlsPSKIdentity
import org.bouncycastle.tls.PSKTlsClient
import org.bouncycastle.tls.PSKTlsServer
import org.bouncycastle.tls.TlsClientProtocol
import org.bouncycastle.tls.TlsFatalAlert
import org.bouncycastle.tls.TlsFatalAlertReceived
import org.bouncycastle.tls.TlsPSKIdentityManager
import org.bouncycastle.tls.TlsServerProtocol
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto

/**
 * TLS 1.2 with a pre-shared key (BouncyCastle's PSK suites): both sides use one fixed identity and
 * the pairing code's UTF-8 bytes as key. Different codes fail the handshake on the Finished message.
 */
internal object PskTls {
    private val identity = "archerytimer".encodeToByteArray()

    /** Serves the handshake on [socket] (blocking). */
    fun accept(socket: Socket, code: String): TlsServerProtocol {
        val manager = object : TlsPSKIdentityManager {
            override fun getHint(): ByteArray? = null
            override fun getPSK(identity: ByteArray): ByteArray? =
                if (identity.contentEquals(this@PskTls.identity)) code.encodeToByteArray() else null
        }
        return TlsServerProtocol(socket.getInputStream(), socket.getOutputStream()).apply {
            accept(PSKTlsServer(BcTlsCrypto(SecureRandom()), manager))
        }
    }

    /** Runs the handshake on [socket] as the client (blocking). */
    fun connect(socket: Socket, code: String): TlsClientProtocol =
        TlsClientProtocol(socket.getInputStream(), socket.getOutputStream()).apply {
            connect(PSKTlsClient(BcTlsCrypto(SecureRandom()), BasicTlsPSKIdentity(identity, code.encodeToByteArray())))
        }

    /** Whether a handshake failure says the two sides' keys (codes) differ. */
    fun keyMismatch(failure: Throwable): Boolean {
        val alert = when (failure) {
            is TlsFatalAlert -> failure.alertDescription
            is TlsFatalAlertReceived -> failure.alertDescription
            else -> return false
        }
        return alert == AlertDescription.bad_record_mac || alert == AlertDescription.decrypt_error
    }
}
