/*
 * Keeps per-project Brush training runs under filesDir/brush/<project UUID>/<run UUID>, each
 * holding dataset.zip, config.json and status.json, with latest.json naming the newest prepared
 * run. Both prepare paths check the device budget, copy and validate the archive, then write
 * config, a "Preparat" status and latest.json; any exception removes the whole run directory.
 * start and cancel only send intents to BrushTrainingService. All JSON goes through AtomicFile
 * under one class-wide lock.
 */
package app.cyrotix.capture.local_training

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.util.AtomicFile
import androidx.core.content.ContextCompat
import app.cyrotix.capture.viewer.copyBoundedTo
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile

class LocalRuns(private val context: Context) {
    /**
     * Yields null when latest.json is missing or the run it names has no readable status.json.
     */
    fun latest(project: String) = read(File(root(project), "latest.json"))?.optString("id")?.let { status(project, it) }

    fun status(project: String, id: String): LocalRun? {
        val status = read(File(directory(project, id), "status.json")) ?: return null
        // Falls back to BRUSH_ITERATIONS when config.json is missing or lacks "iterations".
        val total = read(File(directory(project, id), "config.json"))?.optInt("iterations", BRUSH_ITERATIONS) ?: BRUSH_ITERATIONS
        // A status.json that parses but lacks one of these keys throws JSONException here instead
        // of returning null.
        return LocalRun(id, status.getString("stage"), status.getInt("iteration"), total, status.getLong("updated"))
    }

    /**
     * Replaces the whole status file and stamps it with wall-clock milliseconds.
     */
    fun update(project: String, id: String, stage: String, iteration: Int) = write(File(directory(project, id), "status.json"),
        JSONObject().put("stage", stage).put("iteration", iteration).put("updated", System.currentTimeMillis()))

    /**
     * Parsing through UUID rejects an id that is not a UUID with IllegalArgumentException, so a
     * value like "../x" cannot become a path.
     */
    fun directory(project: String, id: String) = File(root(project), UUID.fromString(id).toString())
    fun lockFile() = File(context.filesDir, "brush-process.lock")

    fun prepare(
        project: String,
        source: Uri,
        iterations: Int = BRUSH_ITERATIONS,
        maxSplats: Int = 100_000,
        maxResolution: Int = 960,
    ): String {
        // Uses the stricter initial thresholds and throws before any directory exists.
        verifyBudget(context, initial = true)
        val id = UUID.randomUUID().toString(); val dir = directory(project, id).apply { mkdirs() }; val dataset = File(dir, "dataset.zip")
        try {
            // The copy is capped at ARCHIVE_LIMIT (256 MiB = 268,435,456 bytes).
            checkNotNull(context.contentResolver.openInputStream(source)).use { it.copyBoundedTo(dataset, ARCHIVE_LIMIT) }
            // latest.json is written last, so it only ever names a run whose archive passed
            // validation and whose config and status exist.
            validateArchive(dataset); write(File(dir, "config.json"), JSONObject().put("iterations", iterations).put("maxSplats", maxSplats).put("maxResolution", maxResolution)); update(project, id, "Preparat", 0); write(File(root(project), "latest.json"), JSONObject().put("id", id))
        } catch (e: Exception) { dir.deleteRecursively(); throw e }
        return id
    }

    fun prepareGeneratedDataset(
        project: String,
        sourceZip: File,
        iterations: Int,
        maxSplats: Int,
        maxResolution: Int,
        latitude: Double? = null,
        longitude: Double? = null,
        altitude: Double? = null,
    ): String {
        verifyBudget(context, initial = true)
        val id = UUID.randomUUID().toString(); val dir = directory(project, id).apply { mkdirs() }; val dataset = File(dir, "dataset.zip")
        try {
            // This copy has no cap; the 256 MiB size limit is enforced afterwards by
            // validateArchive.
            sourceZip.copyTo(dataset, overwrite = true); validateArchive(dataset)
            val config = JSONObject().put("iterations", iterations).put("maxSplats", maxSplats).put("maxResolution", maxResolution)
            // Coordinates are stored only as a pair, and altitude is kept only alongside them.
            if (latitude != null && longitude != null) {
                config.put("latitude", latitude).put("longitude", longitude)
                altitude?.let { config.put("altitude", it) }
            }
            write(File(dir, "config.json"), config); update(project, id, "Preparat", 0); write(File(root(project), "latest.json"), JSONObject().put("id", id))
        } catch (e: Exception) { dir.deleteRecursively(); throw e }
        return id
    }

    internal fun readConfig(project: String, id: String): JSONObject? = read(File(directory(project, id), "config.json"))

    fun start(project: String, run: String) = ContextCompat.startForegroundService(context,
        Intent(context, BrushTrainingService::class.java).putExtra("project", project).putExtra("run", run))

    /**
     * Uses a plain startService with action "cancel" instead of the foreground start.
     */
    fun cancel(project: String, run: String) {
        context.startService(Intent(context, BrushTrainingService::class.java).setAction("cancel").putExtra("project", project).putExtra("run", run))
    }

    /**
     * The project must also be a UUID, or this throws IllegalArgumentException.
     */
    private fun root(project: String) = File(context.filesDir, "brush/${UUID.fromString(project)}")
    /**
     * Any missing, unreadable or malformed file yields null instead of throwing.
     */
    // One lock with PhotogrammetryRuns: AtomicFile's read deletes a pending write's ".new" file.
    private fun read(file: File) = synchronized(AtomicFile::class.java) { runCatching { JSONObject(String(AtomicFile(file).readFully())) }.getOrNull() }
    /**
     * Creating the parent lets the first write into a new run directory succeed; on failure
     * failWrite discards the partial data, leaving the previous file, and the exception is
     * rethrown.
     */
    private fun write(file: File, json: JSONObject) = synchronized(AtomicFile::class.java) {
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try { output.write(json.toString().toByteArray()); atomic.finishWrite(output) } catch (e: Exception) { atomic.failWrite(output); throw e }
    }
}

private const val ARCHIVE_LIMIT = 256L * 1024L * 1024L

private const val MIB = 1024L * 1024L

/**
 * Caps the summed declared sizes at 768 MiB (805,306,368 bytes).
 */
private const val UNPACKED_LIMIT = 768L * 1024L * 1024L

/**
 * Mirrors verifyBudget's initial thresholds as a boolean; an unknown battery counts as 100 and an
 * unknown thermal status as 0.
 */
internal fun canStartBrushVulkan(context: Context): Boolean {
    val readiness = inspectDevice(context)
    return readiness.abi == "arm64-v8a" &&
        readiness.vulkanReported &&
        readiness.availableMemory >= 1536L * MIB &&
        readiness.availableStorage >= 512L * MIB &&
        (readiness.battery ?: 100) >= 15 &&
        (readiness.thermal ?: 0) < PowerManager.THERMAL_STATUS_SEVERE
}

/**
 * Initial checks need 1536 MiB RAM, 512 MiB storage and 15% battery; later checks need 256, 128
 * and 10. With 1 GiB RAM free, a later check passes but an initial one fails.
 */
internal fun verifyBudget(context: Context, initial: Boolean) {
    val readiness = inspectDevice(context)
    if (readiness.abi != "arm64-v8a" || !readiness.vulkanReported) {
        throw IllegalStateException("Cal un dispositiu Android 12+ ARM64 amb Vulkan per al motor GPU Brush.")
    }
    if (readiness.availableMemory < (if (initial) 1536L else 256L) * MIB) {
        throw IllegalStateException("Memòria RAM disponible insuficient.")
    }
    if (readiness.availableStorage < (if (initial) 512L else 128L) * MIB) {
        throw IllegalStateException("Espai d’emmagatzematge lliure insuficient.")
    }
    if ((readiness.battery ?: 100) < if (initial) 15 else 10) {
        throw IllegalStateException("Bateria massa baixa per entrenar.")
    }
    if ((readiness.thermal ?: 0) >= PowerManager.THERMAL_STATUS_SEVERE) {
        throw IllegalStateException("Dispositiu massa calent per entrenar.")
    }
}

internal fun validateArchive(file: File) {
    // An empty file is rejected along with anything over 268,435,456 bytes.
    require(file.length() in 1..ARCHIVE_LIMIT) { "ZIP fora del pressupost de 256 MiB." }
    ZipFile(file).use { archive ->
        val names = mutableSetOf<String>()
        var images = 0
        var unpacked = 0L
        for (entry in archive.entries()) {
            if (entry.isDirectory) continue
            val name = entry.name.trimEnd('/')
            // Reject empty, relative-traversal and backslash paths.
            require(name.isNotBlank() && name.split('/').none { it == "" || it == "." || it == ".." } && '\\' !in name) {
                "Ruta ZIP invàlida."
            }
            // Rejects duplicate names and archives with more than 1024 files.
            require(names.add(name) && names.size <= 1024) { "Índex ZIP invàlid." }
            val size = entry.size
            // An unknown size is reported as -1, which falls outside the range and is rejected.
            require(size in 0..UNPACKED_LIMIT) { "Índex ZIP invàlid." }
            unpacked += size
            // Running total: three 300 MiB entries reach 900 MiB, failing on the third.
            require(unpacked <= UNPACKED_LIMIT) { "ZIP descomprimit massa gran." }
            // Extensions match case-insensitively, so "IMG.JPG" counts.
            if (name.endsWith(".jpg", true) || name.endsWith(".jpeg", true) || name.endsWith(".png", true)) {
                images++
            }
        }
        // Only file names are compared, so "sparse/0/cameras.bin" satisfies the COLMAP check at
        // any depth.
        val leaves = names.map { it.substringAfterLast('/') }.toSet()
        // cameras and images must share one extension; cameras.bin with images.txt does not
        // qualify.
        val colmap = listOf("bin", "txt").any { "cameras.$it" in leaves && "images.$it" in leaves }
        val nerfstudio = "transforms.json" in leaves || "transforms_train.json" in leaves
        // Needs 2 to 250 images inclusive plus at least one recognised layout.
        require((colmap || nerfstudio) && images in 2..250) {
            "Cal un ZIP COLMAP o Nerfstudio amb entre 2 i 250 imatges calibrades."
        }
    }
}
