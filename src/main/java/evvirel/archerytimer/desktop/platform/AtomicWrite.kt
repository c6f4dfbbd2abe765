package evvirel.archerytimer.desktop.platform

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING

/**
 * Replaces [path] with [bytes] in one step: they are written to a temporary file in the same
 * directory, which is then moved over [path], so a reader sees the old or the new file, never a
 * part. Throws the [java.io.IOException] of a failed write; [path] is then unchanged.
 */
fun atomicWrite(path: Path, bytes: ByteArray) {
    val temp = Files.createTempFile(path.toAbsolutePath().parent, path.fileName.toString(), ".tmp")
    try {
        Files.write(temp, bytes)
        Files.move(temp, path, ATOMIC_MOVE, REPLACE_EXISTING)
    } finally {
        Files.deleteIfExists(temp)
    }
}
