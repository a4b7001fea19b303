package app.cyrotix.capture.cloud_processing

import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest

import okhttp3.MediaType.Companion.toMediaType

private val JSON = "application/json".toMediaType()
private val BINARY = "application/octet-stream".toMediaType()

/**
 * 2 MiB, which is 2,097,152 bytes.
 */
private const val FREE_CHUNK_BYTES = 2 * 1024 * 1024

/**
 * Streams in 64 KiB blocks, so a large file is never held whole in memory.
 */
fun fileSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    DigestInputStream(file.inputStream().buffered(), digest).use { input ->
        val buffer = ByteArray(64 * 1024)
        // La lectura alimenta el resum; les dades en si no es fan servir.
        while (input.read(buffer) >= 0) {
        }
    }
    return digest.digest().hex()
}

fun ByteArray.sha256(): String = MessageDigest.getInstance("SHA-256").digest(this).hex()

/**
 * A negative byte formats as its unsigned value, so -1 becomes "ff" and a 32-byte digest gives 64
 * hex characters.
 */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
