/*
 * Runs one cloud job as a WorkManager task, keyed by the job id in its input data, and
 * `makeManifest` builds a JSON list of media files with sizes and SHA-256 hashes. `doWork` reads
 * the stored job row and, depending on the server's state, cancels the job, creates the remote
 * job, uploads files, submits, or downloads the result. `checkRunning` re-reads the row's control
 * value and the session between steps, so a pause, cancel or sign-out stops work partway. Each run
 * ends with a `Result`: retry for states that are not finished yet, success or failure otherwise.
 * `schedule` enqueues at most one unique work item per job.
 */
package app.cyrotix.capture.cloud_processing

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.projects.CaptureMedia
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.viewer.ModelFiles
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 2 * 1024 * 1024 = 2,097,152 bytes, the same value as the upload chunk limit written literally in
 * `transfer`.
 */
private const val CHUNK_BYTES = 2 * 1024 * 1024

/** Lists every media file with its size and SHA-256; each file must exist with the recorded size. */
fun makeManifest(media: List<CaptureMedia>, locate: (CaptureMedia) -> File): JSONArray {
    val items = JSONArray()
    media.forEach { item ->
        val file = locate(item)
        // Throws IllegalStateException if the file is missing or its length differs from the
        // recorded byte count.
        check(file.isFile && file.length() == item.bytes)
        // Every entry is labelled image/jpeg, whatever the media item is.
        items.put(JSONObject()
            .put("id", item.id)
            .put("size", item.bytes)
            .put("sha256", fileSha256(file))
            .put("contentType", "image/jpeg"))
    }
    return items
}

/**
 * The `Result` returned by `doWork` decides whether WorkManager runs the job again with backoff
 * (retry), stops (success), or stops as failed (failure).
 */
class CloudWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    private val app = context.applicationContext as CaptureApp
    private val jobs = app.database.jobs()
    /**
     * Thrown by `checkRunning` to leave the upload and download loops early; it is caught only in
     * `doWork`.
     */
    private class Stopped : Exception()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing job id or an unknown job ends as failure, so WorkManager does not retry.
        val id = inputData.getString("job") ?: return@withContext Result.failure()
        val current = jobs.get(id) ?: return@withContext Result.failure()
        // Finished or paused jobs end the run as success, so nothing is rescheduled.
        if (current.control == JobControl.DONE || current.control == JobControl.PAUSE)
            return@withContext Result.success()
        val cloud = app.cloud ?: return@withContext Result.failure()
        // If there is no session, or the session belongs to another owner, the run ends as success
        // and the job row is not changed.
        val session = currentSession(current) ?: return@withContext Result.success()
        try {
            val payload = JSONObject(current.payload)
            // The cancel path asks the server to cancel. It marks the job DONE only once the
            // server reports a terminal state; otherwise it retries so a later run asks again.
            if (current.control == JobControl.CANCEL) {
                val status = cloud.cancelRequest(session, id)
                updateStatus(current, status)
                return@withContext if (status.getString("state") in terminal)
                    done(id) else Result.retry()
            }
            // The new remote id is stored at once, so a retried run reuses it instead of creating
            // a second remote job.
            val remoteId = current.remoteId ?: cloud.create(session, id, payload).getString("jobId").also {
                jobs.remote(id, it)
            }
            var status = cloud.status(session, remoteId)
            if (status.getString("state") == "UPLOADING") {
                setForeground(foreground(current))
                transfer(cloud, session, current, remoteId, payload.getJSONArray("files"))
                // Checked again after the last chunk so a job paused or cancelled during the
                // upload is not submitted.
                checkRunning(current)
                status = cloud.submit(session, remoteId, current.id)
            } else if (status.getString("state") == "AWAITING_PAYMENT") {
                status = cloud.submit(session, remoteId, current.id)
            }
            // `updateStatus` throws for a state missing from `statuses`, which leads to
            // `finishWithError` through the IllegalStateException handler.
            updateStatus(current, status)
            when (status.getString("state")) {
                "READY" -> {
                    checkRunning(current)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        setForeground(foreground(current))
                    }
                    download(cloud, session, current, remoteId, payload)
                    return@withContext done(id)
                }
                "AWAITING_PAYMENT" -> {
                    // The job is paused; `updateStatus` has already stored any https checkout URL
                    // from the status.
                    jobs.control(id, JobControl.PAUSE)
                    return@withContext Result.success()
                }
                "QUEUED", "PROCESSING", "QUALITY_GATE" -> return@withContext Result.retry()
                "FAILED", "CANCELLED", "REJECTED" -> return@withContext done(id)
                else -> return@withContext Result.retry()
            }
        } catch (stopped: Stopped) {
            // If the stop was caused by a cancel, retry so the next run takes the cancel path. A
            // pause or sign-out ends the run as success.
            return@withContext if (jobs.get(id)?.control == JobControl.CANCEL)
                Result.retry() else Result.success()
        } catch (cancellation: CancellationException) {
            // This handler must come before the IllegalStateException handler, because
            // CancellationException extends IllegalStateException. Rethrowing it lets coroutine
            // cancellation finish instead of recording an error.
            throw cancellation
        } catch (error: ApiFailure) {
            // On auth failures only the message is stored; the control value stays as it is and
            // the run is not retried.
            if (error.code == 401 || error.code == 403) {
                jobs.progress(
                    id,
                    "Sessió caducada o accés denegat. Torna a iniciar sessió.",
                    current.percent,
                    null
                )
                return@withContext Result.success()
            }
            // Retryable errors and 409 conflicts are retried; any other API error pauses the job
            // and fails the run.
            return@withContext if (error.retryable || error.code == 409) {
                retry(current)
            } else {
                finishWithError(current, error.message ?: "")
            }
        } catch (error: IOException) {
            // Network and file I/O errors, including a short read during upload, are retried.
            return@withContext retry(current)
        } catch (error: IllegalStateException) {
            return@withContext finishWithError(
                current,
                error.message ?: "Resposta cloud o dades locals invàlides."
            )
        } catch (error: IllegalArgumentException) {
            return@withContext finishWithError(
                current,
                error.message ?: "Resposta cloud o dades locals invàlides."
            )
        } catch (error: JSONException) {
            // Raised when a required field is missing or has the wrong type in a server response
            // or the stored payload.
            return@withContext finishWithError(
                current,
                "El servidor no compleix el contracte Capture v1."
            )
        }
    }

    /**
     * Returns null unless the stored session's owner key matches the job's owner.
     */
    private fun currentSession(job: CloudJob) =
        app.sessions.load()?.takeIf { it.ownerKey == job.owner }

    private suspend fun checkRunning(job: CloudJob) {
        // Stops when WorkManager has stopped the worker, when the stored control value is no
        // longer RUN, or when the matching session is gone.
        if (isStopped || jobs.get(job.id)?.control != JobControl.RUN || currentSession(job) == null)
            throw Stopped()
    }

    private suspend fun transfer(
        api: CloudApi,
        session: Session,
        job: CloudJob,
        remote: String,
        files: JSONArray
    ) {
        // `completed` holds the file count. `bytesDone` adds up the sizes of files already
        // finished, so stored progress counts across all files.
        val completed = files.length()
        var bytesDone = 0L
        for (fileIndex in 0 until completed) {
            checkRunning(job)
            val object_ = files.getJSONObject(fileIndex)
            val id = object_.getString("id")
            val declaredBytes = object_.getLong("size")
            val media = app.database.projects().mediaById(id) ?: error("Required value was null.")
            // The media record must belong to the job's project and match the size in the payload.
            check(media.projectId == job.projectId && media.bytes == declaredBytes)
            val source = app.storage.file(media).takeIf {
                it.isFile && it.length() == declaredBytes
            } ?: error("Check failed.")
            // Resume from the offset the server already holds, in chunks of at most 2 MiB.
            var sent = api.offset(session, remote, id)
            // An offset that is negative or beyond the file fails the check and ends the job with
            // an error.
            check(sent in 0..declaredBytes)
            // Progress is stored before the first chunk so a resumed upload shows at once.
            // Example: files of 3 MB and 5 MB, with the server holding 1 MB of the second file,
            // store 4 MB.
            jobs.uploaded(job.id, bytesDone + sent)
            RandomAccessFile(source, "r").use { input ->
                input.seek(sent)
                while (sent < declaredBytes) {
                    checkRunning(job)
                    // Example: a file of 5,000,000 bytes with 4,194,304 already sent gives a last
                    // chunk of 805,696 bytes.
                    val count = minOf(2_097_152L, declaredBytes - sent).toInt()
                    val bytes = ByteArray(count)
                    input.readFully(bytes)
                    val acknowledged = api.upload(session, remote, id, sent, declaredBytes, bytes)
                    // The server must acknowledge exactly the new end offset; any other value
                    // fails the check.
                    check(acknowledged == sent + count)
                    sent = acknowledged
                    jobs.uploaded(job.id, bytesDone + sent)
                }
            }
            // The full declared size is added after each file, so the next file's offset is added
            // on top of it.
            bytesDone += declaredBytes
        }
    }

    private suspend fun download(
        api: CloudApi,
        session: Session,
        job: CloudJob,
        remote: String,
        payload: JSONObject
    ) {
        // `use` closes the response on every exit path, including `Stopped`.
        api.result(session, remote).use { response ->
            val format = (response.header("X-Model-Format") ?: error("Required value was null.")).lowercase()
            val checksum = response.header("X-Content-SHA256") ?: error("Required value was null.")
            // The format must be a known model format, and the checksum header must be 64
            // lowercase hex characters.
            check(format in ModelFiles.allFormats && checksum.matches(Regex("[a-f0-9]{64}")))
            val body = response.body ?: error("Required value was null.")
            val expectedBytes = body.contentLength()
            // 536,870,912 bytes is 512 MiB. A body length below 1, including a negative (unknown)
            // length, fails the check.
            check(expectedBytes in 1..536_870_912)
            val temporary = File.createTempFile(
                "result-",
                ".pending",
                app.storage.models
            )
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                var written = 0L
                DigestInputStream(body.byteStream(), digest).use { input ->
                    temporary.outputStream().buffered().use { output ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            // Checked before each read of up to 64 KiB, so a pause or cancel
                            // interrupts the download, and `finally` removes the partial file.
                            checkRunning(job)
                            val count = input.read(buffer)
                            if (count < 0) break
                            written += count
                            // Fails as soon as the body grows past its declared length, rather
                            // than after reading all of it.
                            check(written <= expectedBytes)
                            output.write(buffer, 0, count)
                        }
                    }
                }
                // Both the byte count and the SHA-256 must match before the file is examined as a
                // model.
                check(written == expectedBytes && digest.digest().hex() == checksum)
                val originalName = "result.$format"
                val recognizedRole = ModelFiles.inferRoleOnImport(
                    temporary,
                    format,
                    originalName
                )
                ModelFiles.verifyAsset(temporary, format, recognizedRole)
                // Checked again after the checks, so a job stopped by now stores no model.
                checkRunning(job)
                val location = payload.optJSONObject("location")
                // A coordinate is used only if the key exists and the value is finite; otherwise
                // it is null.
                val latitude = location?.takeIf { it.has("latitude") }
                    ?.optDouble("latitude")?.takeIf(Double::isFinite)
                val longitude = location?.takeIf { it.has("longitude") }
                    ?.optDouble("longitude")?.takeIf(Double::isFinite)
                // The model takes the job's id, owner and project, and the name adds a fixed
                // suffix to the payload title or a default title.
                val model = Model(
                    id = job.id,
                    projectId = job.projectId,
                    name = "${payload.optString("title", "CyroTix Cloud")} · Resultat Cloud",
                    extension = format,
                    owner = job.owner,
                    bytes = temporary.length(),
                    createdAt = System.currentTimeMillis(),
                    role = recognizedRole,
                    latitude = latitude,
                    longitude = longitude
                )
                // The record is inserted only after the rename succeeds. After a successful
                // rename, `delete` in `finally` finds no file at the temporary path.
                check(temporary.renameTo(app.storage.file(model)))
                app.database.projects().insert(model)
            } finally {
                temporary.delete()
            }
        }
    }

    private suspend fun updateStatus(job: CloudJob, status: JSONObject) {
        val state = status.getString("state")
        val stateText = statuses[state] ?: error("Estat desconegut: $state")
        val checkoutUrl = status.optString("checkoutUrl", "").takeIf {
            it.startsWith("https://")
        }
        jobs.progress(
            job.id,
            stateText,
            status.getInt("progress").coerceIn(0, 100),
            status.takeIf { !it.isNull("finalCredits") }?.getInt("finalCredits"),
            checkoutUrl
        )
    }

    private suspend fun done(id: String): Result {
        jobs.control(id, JobControl.DONE)
        return Result.success()
    }

    /**
     * Re-reads the stored percent, because `transfer` may have updated it since `current` was
     * loaded, and falls back to 0 if the row is gone.
     */
    private suspend fun retry(job: CloudJob): Result {
        jobs.progress(
            job.id,
            "Connexió o processament en curs. Actualitzant automàticament…",
            jobs.get(job.id)?.percent ?: 0,
            null,
            job.checkoutUrl
        )
        return Result.retry()
    }

    /**
     * Keeps the job's stored credits and checkout URL. Only a running job is paused, so a pending
     * cancel is kept, and failure stops WorkManager from retrying.
     */
    private suspend fun finishWithError(job: CloudJob, message: String): Result {
        jobs.progress(
            job.id,
            message,
            job.percent,
            job.finalCredits,
            job.checkoutUrl
        )
        if (job.control == JobControl.RUN) jobs.control(job.id, JobControl.PAUSE)
        return Result.failure()
    }

    private fun foreground(job: CloudJob): ForegroundInfo {
        val channel = NotificationChannel(
            "cloud-transfer",
            "Transferència CyroTix",
            NotificationManager.IMPORTANCE_LOW
        )
        // Registering a channel whose id already exists does not create a second channel.
        app.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification =
            NotificationCompat.Builder(app, "cloud-transfer")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("CyroTix Cloud")
                .setContentText("Sincronitzant captures amb CyroTix Cloud…")
                .setOngoing(true)
                .build()
        // Masking clears the sign bit so the notification id is never negative. Example: a hash
        // code of -5 becomes 2147483643.
        return ForegroundInfo(job.id.hashCode() and 0x7fffffff, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    companion object {
        /**
         * Used only on the cancel path, to decide whether cancellation has finished.
         */
        private val terminal = setOf("READY", "FAILED", "CANCELLED", "REJECTED")
        private val statuses = mapOf(
            "UPLOADING" to "Pujant captures a CyroTix",
            "AWAITING_PAYMENT" to "Pendent de pagament Stripe",
            "QUEUED" to "En cua al servidor GPU",
            "PROCESSING" to "Processant al núvol CyroTix",
            "QUALITY_GATE" to "Verificant qualitat",
            "READY" to "Resultat aprovat i descarregat",
            "FAILED" to "El processament ha fallat",
            "CANCELLED" to "Cancel·lat",
            "REJECTED" to "Quality Gate rebutjat",
        )

        /**
         * The unique name includes the job id. With the default KEEP, an existing unfinished work
         * item for the same job is left in place and this request is dropped.
         */
        fun schedule(
            context: Context,
            id: String,
            policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP
        ) {
            val request =
                OneTimeWorkRequestBuilder<CloudWorker>()
                    .setInputData(workDataOf("job" to id))
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                    .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "capture-cloud-$id",
                policy,
                request
            )
        }
    }
}
