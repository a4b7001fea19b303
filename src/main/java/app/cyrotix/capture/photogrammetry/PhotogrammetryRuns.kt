/*
 * Keeps per-project run state in app storage and launches PhotogrammetryService. Each start makes
 * a random run id and creates its work directory. It saves that mode's options JSON there and
 * writes status.json at 1% active, then starts the service with project, run and mode extras. The
 * service can read the options back through readOptions or readGaussianOptions. A project has a
 * single status.json, so a new run overwrites the previous run's status. All file access goes
 * through read and write, which use AtomicFile under one shared lock.
 */
package app.cyrotix.capture.photogrammetry

import android.content.Context
import android.content.Intent
import android.util.AtomicFile
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID
import org.json.JSONObject

/** Manages local photogrammetry artefacts under app-private storage. */
class PhotogrammetryRuns(private val context: Context) {
    /**
     * Parsing through UUID makes a project id that is not a UUID throw IllegalArgumentException
     * instead of forming a path. The directory name is the UUID's lowercase canonical form, and
     * mkdirs runs on every call.
     */
    private fun root(projectId: String) = File(context.filesDir, "photogrammetry/${UUID.fromString(projectId)}").apply { mkdirs() }
    fun workDir(projectId: String, runId: String) = File(root(projectId), UUID.fromString(runId).toString()).apply { mkdirs() }

    /**
     * Returns null when status.json is missing or not valid JSON. Keys missing from a valid file
     * take the defaults shown.
     */
    fun latest(projectId: String): PhotogrammetryRunStatus? = read(File(root(projectId), "status.json"))?.let {
        PhotogrammetryRunStatus(
            id = it.optString("id", ""), mode = it.optString("mode", "photogrammetry"),
            stage = it.optString("stage", ""),
            percent = it.optInt("percent", 0), active = it.optBoolean("active", false), updated = it.optLong("updated", 0L)
        )
    }

    /**
     * Percent is clamped, so 150 is stored as 100 and -5 as 0. The updated field is wall-clock
     * milliseconds.
     */
    fun update(projectId: String, runId: String, mode: String, stage: String, percent: Int, active: Boolean) {
        write(File(root(projectId), "status.json"), JSONObject()
            .put("id", runId).put("mode", mode).put("stage", stage).put("percent", percent.coerceIn(0, 100))
            .put("active", active).put("updated", System.currentTimeMillis()))
    }

    fun startPhotogrammetry(projectId: String, options: PhotogrammetryOptions): String {
        val runId = UUID.randomUUID().toString()
        val work = workDir(projectId, runId)
        write(File(work, "options.json"), options.toJson())
        // The status is written before the service starts, so a poll right after this call already
        // sees this run as active.
        update(projectId, runId, "photogrammetry", "Iniciant fotogrametria local…", 1, true)
        ContextCompat.startForegroundService(
            context, Intent(context, PhotogrammetryService::class.java)
                .putExtra("project", projectId).putExtra("run", runId).putExtra("mode", "photogrammetry")
        )
        return runId
    }

    fun startLocalGaussianFromCaptures(projectId: String, options: GaussianLocalOptions): String {
        val runId = UUID.randomUUID().toString()
        val work = workDir(projectId, runId)
        write(File(work, "gaussian_options.json"), options.toJson())
        update(projectId, runId, "gaussian", "Calibrant càmeres SfM per a Gaussian Splatting…", 1, true)
        ContextCompat.startForegroundService(
            context, Intent(context, PhotogrammetryService::class.java)
                .putExtra("project", projectId).putExtra("run", runId).putExtra("mode", "gaussian")
        )
        return runId
    }

    /**
     * Sends a "cancel" action to the service; status.json is not changed here.
     */
    fun cancel(projectId: String, runId: String) {
        context.startService(
            Intent(context, PhotogrammetryService::class.java)
                .setAction("cancel").putExtra("project", projectId).putExtra("run", runId)
        )
    }

    /**
     * A missing or unreadable options file yields all-default options through the empty
     * JSONObject.
     */
    internal fun readOptions(projectId: String, runId: String) =
        PhotogrammetryOptions.fromJson(read(File(workDir(projectId, runId), "options.json")) ?: JSONObject())

    internal fun readGaussianOptions(projectId: String, runId: String) =
        GaussianLocalOptions.fromJson(read(File(workDir(projectId, runId), "gaussian_options.json")) ?: JSONObject())

    // AtomicFile's read deletes a pending ".new" file, so a status polled while the service writes
    // would lose that write: reads and writes share one lock across instances.
    private fun read(file: File): JSONObject? = synchronized(AtomicFile::class.java) {
        // Any failure, whether a missing file or bad JSON, becomes null.
        runCatching { JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8)) }.getOrNull()
    }

    private fun write(file: File, json: JSONObject) = synchronized(AtomicFile::class.java) {
        val atomic = AtomicFile(file); val out = atomic.startWrite()
        // On failure, failWrite discards the partial file so the previous content stays, and the
        // exception is rethrown to the caller.
        try { out.write(json.toString().toByteArray(Charsets.UTF_8)); atomic.finishWrite(out) } catch (e: Exception) { atomic.failWrite(out); throw e }
    }
}
