package app.cyrotix.capture.cloud_processing

import app.cyrotix.capture.projects.CaptureMedia
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

private const val CHUNK_BYTES = 2 * 1024 * 1024

/** Lists every media file with its size and SHA-256; each file must exist with the recorded size. */
fun makeManifest(media: List<CaptureMedia>, locate: (CaptureMedia) -> File): JSONArray {
    val items = JSONArray()
    media.forEach { item ->
        val file = locate(item)
        // Throws IllegalStateException on a missing file or size mismatch, aborting the whole
        // manifest.
        check(file.isFile && file.length() == item.bytes)
        // Every entry claims image/jpeg, whatever the file contains.
        items.put(JSONObject()
            .put("id", item.id)
            .put("size", item.bytes)
            .put("sha256", fileSha256(file))
            .put("contentType", "image/jpeg"))
    }
    return items
}
