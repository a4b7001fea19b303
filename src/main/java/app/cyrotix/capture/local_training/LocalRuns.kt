package app.cyrotix.capture.local_training

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AtomicFile
import androidx.core.content.ContextCompat
import app.cyrotix.capture.viewer.copyBoundedTo
import org.json.JSONObject
import java.io.File
import java.util.UUID

class LocalRuns(private val context: Context) {
    /**
     * Null when no latest run is recorded or its status is unreadable.
     */
    fun latest(project: String) = read(File(root(project), "latest.json"))?.optString("id")?.let { status(project, it) }

    fun status(project: String, id: String): LocalRun? {
        val status = read(File(directory(project, id), "status.json")) ?: return null
        // A missing config or key falls back to BRUSH_ITERATIONS.
        val total = read(File(directory(project, id), "config.json"))?.optInt("iterations", BRUSH_ITERATIONS) ?: BRUSH_ITERATIONS
        return LocalRun(id, status.getString("stage"), status.getInt("iteration"), total, status.getLong("updated"))
    }

    fun update(project: String, id: String, stage: String, iteration: Int) = write(File(directory(project, id), "status.json"),
        JSONObject().put("stage", stage).put("iteration", iteration).put("updated", System.currentTimeMillis()))

    /**
     * UUID.fromString throws for any id that is not a UUID, so an id cannot become an arbitrary
     * path segment.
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
        // The budget is checked before any directory exists, so a refusal leaves nothing behind.
        verifyBudget(context, reserveExport = true)
        val id = UUID.randomUUID().toString(); val dir = directory(project, id).apply { mkdirs() }; val dataset = File(dir, "dataset.zip")
        try {
            // The copy is capped at 256 MiB (256 shl 20 = 268,435,456 bytes).
            checkNotNull(context.contentResolver.openInputStream(source)).use { it.copyBoundedTo(dataset, 256L shl 20) }
            // latest.json is written last, so it only names a run whose config and status exist;
            // on failure the run directory is removed and latest keeps its old target.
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
        verifyBudget(context, reserveExport = true)
        val id = UUID.randomUUID().toString(); val dir = directory(project, id).apply { mkdirs() }; val dataset = File(dir, "dataset.zip")
        try {
            sourceZip.copyTo(dataset, overwrite = true); validateArchive(dataset)
            val config = JSONObject().put("iterations", iterations).put("maxSplats", maxSplats).put("maxResolution", maxResolution)
            // Coordinates are stored only as a pair, and altitude only alongside them.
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

    fun cancel(project: String, run: String) {
        context.startService(Intent(context, BrushTrainingService::class.java).setAction("cancel").putExtra("project", project).putExtra("run", run))
    }

    private fun root(project: String) = File(context.filesDir, "brush/${UUID.fromString(project)}")
    /**
     * Any missing, unreadable or malformed file yields null instead of throwing.
     */
    private fun read(file: File) = runCatching { JSONObject(String(AtomicFile(file).readFully())) }.getOrNull()
    private fun write(file: File, json: JSONObject) {
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        // failWrite discards the partial write, leaving the previous file intact.
        try { output.write(json.toString().toByteArray()); atomic.finishWrite(output) } catch (e: Exception) { atomic.failWrite(output); throw e }
    }
}
