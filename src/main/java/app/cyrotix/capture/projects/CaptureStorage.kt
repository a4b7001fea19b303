/*
 * Keeps capture and model files under the app's files directory in step with their rows in the
 * DAO. Photos and videos enter through `commit`, either straight from the camera or through
 * `importStream`, which first copies a picked URI or folder document to a temp file in the cache.
 * `commit` moves the file into `media`, reads its metadata, inserts a row, and deletes the file if
 * any of that throws. `extract` turns a stored video into scaled JPEG frames with their own
 * selected rows, which are inserted in one batch. The delete methods remove rows and the files the
 * `file()` mappings resolve, so those mappings must match where files were written.
 */
package app.cyrotix.capture.projects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import app.cyrotix.capture.quality.Quality
import java.io.File
import java.io.InputStream
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App-private files of the captures and models, and the rows that describe them.
 * Photos and videos live in media/<id>.<ext>, frames taken from a video in frames/<id>.jpg,
 * models in models/<id>.<ext> with their preview in models/<id>.preview.png.
 */
class CaptureStorage(private val app: Context, private val dao: ProjectsDao) {
    /** Counts returned by [importFolder]. */
    data class FolderImport(val photos: Int, val videos: Int, val gpsTagged: Int)

    /**
     * Each access builds a new `File` and calls `mkdirs`, so the directory exists even if it was
     * removed meanwhile; the same holds for `frames` and `models`.
     */
    private val media: File get() = File(app.filesDir, "media").apply { mkdirs() }
    private val frames: File get() = File(app.filesDir, "frames").apply { mkdirs() }
    val models: File get() = File(app.filesDir, "models").apply { mkdirs() }

    /**
     * A row with a `sourceVideoId` is a frame written by `extract` and lives in `frames` as JPEG;
     * any other row lives in `media` with its kind's extension. Example: a frame with id abc maps
     * to frames/abc.jpg.
     */
    fun file(media: CaptureMedia): File =
        if (media.sourceVideoId != null) File(frames, "${media.id}.jpg")
        else File(this.media, "${media.id}.${media.kind.extension}")

    fun file(model: Model): File = File(models, "${model.id}.${model.extension}")

    fun previewFile(model: Model): File = File(models, "${model.id}.preview.png")

    /**
     * Resolves a cover photo from only its id and whether it came from a video, following the same
     * layout as `file(CaptureMedia)`.
     */
    fun coverPhotoFile(mediaId: String, hasSourceVideo: Boolean): File =
        if (hasSourceVideo) File(frames, "$mediaId.jpg") else File(media, "$mediaId.${MediaKind.PHOTO.extension}")

    /** Moves [tempFile] in and records it; new photos are selected. */
    suspend fun commit(projectId: String, tempFile: File, kind: MediaKind, timestamp: Long, passIndex: Int): CaptureMedia =
        withContext(Dispatchers.IO) {
            // A fresh random id names the file, so a new capture does not overwrite an existing
            // one.
            val id = UUID.randomUUID().toString()
            val target = File(media, "$id.${kind.extension}")
            // When `renameTo` returns false, the file is copied over and the temp file is deleted,
            // so the target exists either way.
            if (!tempFile.renameTo(target)) { tempFile.copyTo(target, overwrite = true); tempFile.delete() }
            // If describing or inserting the row throws, the moved file is deleted so that no file
            // without a row stays in `media`, and the exception is rethrown.
            try {
                val row = if (kind == MediaKind.PHOTO) describePhoto(id, projectId, target, timestamp, passIndex)
                else describeVideo(id, projectId, target, timestamp, passIndex)
                dao.insert(row)
                row
            } catch (e: Throwable) {
                target.delete()
                throw e
            }
        }

    /**
     * EXIF that fails to parse leaves orientation, focal lengths and GPS null rather than failing
     * the commit. Non-positive sizes and focal lengths also become null, and altitude is kept only
     * when a lat/long pair exists and the altitude is not NaN.
     */
    private fun describePhoto(id: String, projectId: String, file: File, at: Long, pass: Int): CaptureMedia {
        val exif = runCatching { ExifInterface(file) }.getOrNull()
        // `inJustDecodeBounds` fills `outWidth` and `outHeight` without allocating pixels; if the
        // file cannot be decoded, they stay non-positive and end up null below.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val quality = Quality.analyze(file)
        val latLong = exif?.latLong
        // Arguments follow `CaptureMedia`'s positional order. The null after the focal length
        // fills the duration slot, which photos lack, and new photos start selected.
        return CaptureMedia(
            id, projectId, MediaKind.PHOTO, at, file.length(),
            bounds.outWidth.takeIf { it > 0 }, bounds.outHeight.takeIf { it > 0 },
            exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED),
            exif?.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0.0)?.takeIf { it > 0 },
            null, quality?.sharpness, quality?.fingerprint, selected = true, pass = pass,
            gpsLatitude = latLong?.get(0), gpsLongitude = latLong?.get(1),
            gpsAltitude = exif?.getAltitude(Double.NaN)?.takeIf { latLong != null && !it.isNaN() },
            focalLength35mm = exif?.getAttributeInt(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, 0)?.takeIf { it > 0 },
        )
    }

    /**
     * Videos take width, height and duration from the retriever. Orientation, focal length and
     * quality stay null, and the row starts unselected.
     */
    private fun describeVideo(id: String, projectId: String, file: File, at: Long, pass: Int): CaptureMedia {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            // Metadata arrives as strings; a missing or non-numeric value gives null instead of
            // throwing.
            fun meta(key: Int) = retriever.extractMetadata(key)?.toLongOrNull()
            return CaptureMedia(
                id, projectId, MediaKind.VIDEO, at, file.length(),
                meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt(),
                meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt(),
                null, null, meta(MediaMetadataRetriever.METADATA_KEY_DURATION),
                null, null, selected = false, pass = pass,
            )
        } finally {
            // Released in `finally`, so the retriever is freed even when `setDataSource` or
            // reading metadata throws.
            retriever.release()
        }
    }

    /** Copies a photo or video the user picked (by its type, else its name) through [commit]. */
    suspend fun importUri(projectId: String, uri: Uri, pass: Int): CaptureMedia = withContext(Dispatchers.IO) {
        // The MIME type decides first. Only when it is neither video nor image does the display
        // name's extension decide, and an unsupported name throws `IllegalArgumentException`.
        // Example: type application/octet-stream with name clip.MP4 gives VIDEO.
        val type = app.contentResolver.getType(uri).orEmpty()
        val name = displayName(uri)
        val kind = when {
            type.startsWith("video/") -> MediaKind.VIDEO
            type.startsWith("image/") -> MediaKind.PHOTO
            else -> kindOf(name) ?: throw IllegalArgumentException("Format no compatible: $name")
        }
        // A picked URI has no modification time here, so the current time is the fallback capture
        // time.
        importStream(projectId, kind, pass, System.currentTimeMillis()) { app.contentResolver.openInputStream(uri) }
    }

    /**
     * Walks the picked folder (a content tree, or a file:// folder) for JPEG and MP4 files, in name
     * order, and imports each through [commit].
     */
    suspend fun importFolder(
        projectId: String,
        treeUri: Uri,
        pass: Int,
        onProgress: (done: Int, total: Int) -> Unit,
    ): FolderImport = withContext(Dispatchers.IO) {
        val root = if (treeUri.scheme == "file") DocumentFile.fromFile(File(checkNotNull(treeUri.path)))
        else checkNotNull(DocumentFile.fromTreeUri(app, treeUri)) { "No s’ha pogut obrir la carpeta." }
        val found = mutableListOf<Pair<DocumentFile, MediaKind>>()
        // Walks depth first with children sorted by name (a null name sorts as empty), so files
        // import in a stable order; unsupported extensions are skipped.
        fun walk(dir: DocumentFile) {
            dir.listFiles().sortedBy { it.name.orEmpty() }.forEach { doc ->
                if (doc.isDirectory) walk(doc)
                else kindOf(doc.name.orEmpty())?.let { found += doc to it }
            }
        }
        walk(root)
        var photos = 0
        var videos = 0
        var gps = 0
        // Files import one after another. If one throws, the call fails, but files committed
        // before it stay stored.
        found.forEachIndexed { index, (doc, kind) ->
            val row = importStream(projectId, kind, pass, doc.lastModified().takeIf { it > 0 } ?: System.currentTimeMillis()) {
                app.contentResolver.openInputStream(doc.uri)
            }
            // `gps` counts rows whose latitude came from EXIF, which only photo rows get.
            if (kind == MediaKind.PHOTO) photos++ else videos++
            if (row.gpsLatitude != null) gps++
            onProgress(index + 1, found.size)
        }
        FolderImport(photos, videos, gps)
    }

    /**
     * Copies the stream into a cache temp file carrying the kind's extension, then hands it to
     * `commit`, which moves or copies it away.
     */
    private suspend fun importStream(projectId: String, kind: MediaKind, pass: Int, fallbackTime: Long, open: () -> InputStream?): CaptureMedia {
        val temp = File.createTempFile("import-", ".${kind.extension}", app.cacheDir)
        try {
            // A null stream throws `IllegalStateException` with the message shown; `use` closes
            // both streams.
            checkNotNull(open()) { "No s’ha pogut llegir el fitxer." }.use { input -> temp.outputStream().use { input.copyTo(it) } }
            // Photos keep the time they were taken when EXIF tells it.
            val taken = if (kind == MediaKind.PHOTO) runCatching { ExifInterface(temp).dateTimeOriginal }.getOrNull() else null
            // `dateTimeOriginal` is null when the tag is missing or EXIF fails to parse, and then
            // `fallbackTime` is used.
            return commit(projectId, temp, kind, taken ?: fallbackTime, pass)
        } finally {
            // Runs after `commit` too; once `commit` has moved the temp file away, there is
            // nothing left here to delete.
            temp.delete()
        }
    }

    /**
     * Only the text after the last dot counts, lowercased with the ROOT locale. A name with no dot
     * gives an empty extension and null. Example: IMG.JPEG gives PHOTO, while clip.mov gives null.
     */
    private fun kindOf(name: String): MediaKind? = when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "jpg", "jpeg" -> MediaKind.PHOTO
        "mp4" -> MediaKind.VIDEO
        else -> null
    }

    /**
     * A failed query, an empty cursor or a null name falls back to the URI's last path segment, or
     * to an empty string.
     */
    private fun displayName(uri: Uri): String =
        runCatching {
            app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()

    /**
     * One frame every [intervalMs] of [video], its long edge at most [resolution], saved as a
     * selected JPEG photo. Returns how many frames were saved.
     */
    suspend fun extract(video: CaptureMedia, intervalMs: Long, resolution: Int): Int = withContext(Dispatchers.IO) {
        // Frames are written one by one and collected in `rows`; all rows are inserted together
        // only after the loop.
        val retriever = MediaMetadataRetriever()
        val rows = mutableListOf<CaptureMedia>()
        try {
            retriever.setDataSource(file(video).path)
            // The row's stored duration comes first, then the retriever's value, then 0; a
            // duration of 0 produces no frames.
            val duration = video.durationMs
                ?: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            // Times run 0, intervalMs, 2·intervalMs… below the duration. Example: 10 000 ms at 3
            // 000 ms gives frames at 0, 3, 6 and 9 s. A zero or negative `intervalMs` makes `step`
            // throw.
            for (time in 0 until duration step intervalMs) {
                // `getFrameAtTime` takes microseconds, hence the factor 1000; a null frame is
                // skipped without stopping the loop.
                val frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST) ?: continue
                // Fits the long edge to `resolution`. Example: 1920×1080 at 1280 gives scale 0.667
                // and 1280×720. A scale of 1 or more keeps the frame as is, so frames are never
                // enlarged.
                val scale = resolution.toDouble() / maxOf(frame.width, frame.height)
                val scaled = if (scale >= 1.0) frame else Bitmap.createScaledBitmap(
                    frame, (frame.width * scale).toInt().coerceAtLeast(1), (frame.height * scale).toInt().coerceAtLeast(1), true,
                )
                val id = UUID.randomUUID().toString()
                val target = File(frames, "$id.jpg")
                // The frame is written first as JPEG at quality 92, because `Quality.analyze`
                // reads the saved file.
                target.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                val quality = Quality.analyze(target)
                // The frame's capture time is the video's time plus its offset, and
                // `sourceVideoId` makes `file()` resolve it under `frames`.
                rows += CaptureMedia(
                    id, video.projectId, MediaKind.PHOTO, video.capturedAt + time, target.length(),
                    scaled.width, scaled.height, null, null, null, quality?.sharpness, quality?.fingerprint,
                    selected = true, pass = video.pass, sourceVideoId = video.id, sourceTimeMs = time,
                )
                // The scaled copy is recycled only when it is a separate bitmap, so the frame is
                // not recycled twice.
                if (scaled !== frame) scaled.recycle()
                frame.recycle()
            }
            dao.insertFrames(rows)
        } catch (e: Throwable) {
            // On any failure, every frame file written so far is deleted; `file(it)` resolves
            // under `frames` because `sourceVideoId` is set.
            rows.forEach { file(it).delete() }
            throw e
        } finally {
            retriever.release()
        }
        // Counts the frames written and inserted; skipped null frames are not included.
        rows.size
    }

    /**
     * The row goes first, then the file; a missing file only makes `delete` return false.
     */
    suspend fun deleteMediaAndFile(media: CaptureMedia) = withContext(Dispatchers.IO) {
        dao.deleteMedia(media.id)
        file(media).delete()
    }

    /**
     * Removes the model row, then both the model file and its preview PNG.
     */
    suspend fun deleteModelAndFiles(model: Model) = withContext(Dispatchers.IO) {
        dao.deleteModel(model.id)
        file(model).delete()
        previewFile(model).delete()
    }

    /** Every medium and model file of the project, then its rows (media and models by cascade). */
    suspend fun deleteProjectAndFiles(projectId: String) = withContext(Dispatchers.IO) {
        // The snapshots are read before `deleteProject`, because the file paths are derived from
        // those rows.
        dao.mediaSnapshot(projectId).forEach { file(it).delete() }
        dao.modelsSnapshot(projectId).forEach { file(it).delete(); previewFile(it).delete() }
        dao.deleteProject(projectId)
    }

    companion object {
        /** Decodes [file] with its long side at most [maxSide] and its EXIF orientation applied. */
        fun decodeExifAwareThumbnail(file: File, maxSide: Int): Bitmap? = runCatching {
            // Any exception, including one from `ExifInterface`, yields null through
            // `runCatching`; an undecodable file also returns null here.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
            if (longEdge <= 0) return null
            var sample = 1
            // Doubles the power-of-two sample while half the size still reaches `maxSide`, so the
            // decoded long edge stays at least `maxSide`. Example: 4000 px at 256 gives sample 8
            // (4000/16 = 250 < 256), decoding to 500 px.
            while (longEdge / (sample * 2) >= maxSide) sample *= 2
            val decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return null
            val exif = ExifInterface(file)
            val matrix = Matrix()
            // The exact remaining downscale goes into the matrix, for example 256/500 = 0.512,
            // followed by mirroring for flipped orientations and then the EXIF rotation.
            val scale = maxSide.toFloat() / maxOf(decoded.width, decoded.height)
            if (scale < 1f) matrix.postScale(scale, scale)
            if (exif.isFlipped) matrix.postScale(-1f, 1f)
            matrix.postRotate(exif.rotationDegrees.toFloat())
            // An identity matrix returns the decoded bitmap as is. Otherwise the transformed
            // bitmap replaces it, and the decoded one is recycled when it is a different object.
            if (matrix.isIdentity) decoded
            else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                .also { if (it !== decoded) decoded.recycle() }
        }.getOrNull()
    }
}
