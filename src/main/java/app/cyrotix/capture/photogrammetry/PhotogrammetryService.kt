/*
 * Runs local 3D reconstruction as a foreground Android service. A start intent with project and
 * run ids launches one background coroutine. The coroutine gathers the selected photos, turns
 * their metadata into per-camera arrays and passes them to the native engine, whose progress
 * listener updates both the run record and the notification. Depending on the mode, the output
 * becomes stored models, or a zipped camera dataset handed to another trainer. Only one run is
 * accepted at a time. The active ids, the cancelled flag and lastStartId are shared between
 * onStartCommand and the worker coroutine, and a cancel intent only sets the flag, which the
 * listener checks.
 */
package app.cyrotix.capture.photogrammetry

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.local_training.LocalRuns
import app.cyrotix.capture.local_training.canStartBrushVulkan
import app.cyrotix.capture.projects.CaptureMedia
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.viewer.ModelFiles
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Servei que executa la fotogrametria local amb informe de progrés. */
class PhotogrammetryService : Service() {
    /**
     * SupervisorJob keeps a failing child from cancelling the scope, and Dispatchers.Default keeps
     * the heavy native call off the main thread; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Set by a matching cancel intent and read by the progress listeners on the worker thread;
     * each accepted start resets it to false.
     */
    private val cancelled = AtomicBoolean(false)
    private lateinit var runs: PhotogrammetryRuns
    /**
     * A non-null activeRun means a run is in progress; the finally block in execute clears both
     * ids.
     */
    private var activeProject: String? = null
    private var activeRun: String? = null
    /**
     * Read by notification() to pick the title, so it must be set before startForeground builds
     * the first notification.
     */
    private var activeMode: String = MODE_PHOTOGRAMMETRY
    /**
     * Written in onStartCommand and read by the worker in the finally block, hence volatile.
     */
    @Volatile private var lastStartId = 0

    override fun onCreate() { super.onCreate(); runs = PhotogrammetryRuns(this) }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        val projectId = intent?.getStringExtra(EXTRA_PROJECT)
        val runId = intent?.getStringExtra(EXTRA_RUN)
        val mode = intent?.getStringExtra(EXTRA_MODE) ?: MODE_PHOTOGRAMMETRY
        // A cancel only takes effect when it names the active project and run; a cancel for some
        // other run while idle stops the service, and while busy it is ignored.
        if (intent?.action == ACTION_CANCEL) {
            if (projectId == activeProject && runId == activeRun) cancelled.set(true)
            else if (activeRun == null) stopSelf()
            return START_NOT_STICKY
        }
        // Every branch returns START_NOT_STICKY, so the system does not recreate the service with
        // a null intent after killing it.
        if (projectId == null || runId == null) { stopSelf(); return START_NOT_STICKY }
        // Només un procés pesant en paral·lel.
        if (activeRun != null) {
            // A different run is recorded as refused with progress 0, while a repeated start for
            // the active run id is dropped without touching its record.
            if (runId != activeRun) runs.update(projectId, runId, mode,
                "Ja hi ha una reconstrucció local en curs.", 0, false)
            return START_NOT_STICKY
        }
        activeProject = projectId; activeRun = runId; activeMode = mode
        cancelled.set(false)
        // The service goes foreground at 1% before the coroutine starts, so the first notification
        // already carries the cancel action for this run.
        startForeground(NOTIFICATION_ID, notification(projectId, runId, "Preparant imatges…", 1))
        scope.launch { execute(projectId, runId, mode) }
        return START_NOT_STICKY
    }

    private suspend fun execute(projectId: String, runId: String, mode: String) {
        val app = application as CaptureApp
        val engine = NativePhotogrammetry
        val workDir = runs.workDir(projectId, runId)

        try {
            if (!NativePhotogrammetry.isAvailable()) {
                throw IllegalStateException(
                    "El motor natiu C++ OpenCV de fotogrametria no s’ha pogut carregar en aquest dispositiu.",
                )
            }

            val dao = app.database.projects()
            val project = dao.projectById(projectId)
                ?: throw IllegalStateException("Projecte no trobat.")
            // Only photos whose file still exists are counted; with fewer than three, require
            // throws IllegalArgumentException, which the generic handler below turns into the
            // run's error message.
            val inputs = dao.selectedPhotos(projectId)
                .filter { app.storage.file(it).isFile }
            require(inputs.size >= 3) { "Selecciona com a mínim 3 fotografies per iniciar la reconstrucció." }

            if (mode == MODE_GAUSSIAN) {
                runGaussianFromCaptures(app, engine, project, inputs, runId, workDir)
                return
            }
            runPhotogrammetryPipeline(app, engine, project, inputs, runId, workDir, runs.readOptions(projectId, runId))
        } catch (error: CancellationException) {
            runs.update(projectId, runId, mode, "Reconstrucció cancel·lada.", 0, false)
            throw error
        } catch (error: Exception) {
            // A user cancel surfaces as the IllegalStateException thrown after reconstruct
            // returns, so the flag decides the text; other messages are cut to 180 characters, and
            // a null message falls back to the generic text.
            val message = if (cancelled.get()) "Reconstrucció cancel·lada." else error.message?.take(180) ?: "Error durant la reconstrucció local."
            runs.update(projectId, runId, mode, message, 0, false)
        } finally {
            // This runs after success as well. Every kept product has already been moved out of
            // workDir, and clearing the active ids lets the next start be accepted. The stop names
            // the last start seen, so a start that came after it keeps the service running.
            runCatching { workDir.deleteRecursively() }
            val startId = lastStartId
            activeProject = null; activeRun = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
    }

    private suspend fun runPhotogrammetryPipeline(
        app: CaptureApp,
        engine: NativePhotogrammetry,
        project: Project,
        inputs: List<CaptureMedia>,
        runId: String,
        workDir: File,
        options: PhotogrammetryOptions,
    ) {
        val args = prepareCameraInputs(app, inputs)
        // Feature image side is the smaller of the two limits, clamped: maxImageSize 3000 with
        // featureMaxSide 2000 gives 2000, and 500 would be raised to 720.
        val feature = minOf(options.maxImageSize, options.quality.featureMaxSide).coerceIn(720, 2400)
        // Dense side is scaled by the density factor, then clamped: 1200 × 1.5 = 1800 becomes
        // 1600.
        val dense = (options.quality.denseMaxSide * options.pointDensity.denseScale).toInt().coerceIn(480, 1600)

        // Orthophoto GSD is converted from centimetres to metres (5 cm gives 0.05); a non-positive
        // value is passed as 0.0.
        val ortho = if (options.orthophotoGsdCm > 0) options.orthophotoGsdCm / 100.0 else 0.0
        // The project counts as georeferenced only when both coordinates are present; otherwise
        // 0.0 is passed for each.
        val geoReferenced = project.latitude != null && project.longitude != null
        // Arguments are positional. The two plain false flags occupy the slots the Gaussian path
        // fills with its Vulkan choice, so this path asks for neither.
        val json = engine.reconstruct(
            workDir.absolutePath, workDir.absolutePath, args.paths, args.widths, args.heights,
            args.focals, args.lats, args.lons, args.alts, args.hasGps,
            feature, options.quality.maxFeatures, if (options.aerialScene) 16 else 12, true,
            dense, options.quality.maxDenseImages, options.exportPointCloud, options.exportMesh,
            options.exportOrthophoto, options.exportDsm,
            false,
            false,
            options.aerialScene,
            options.meshTextureSize,
            ortho,
            geoReferenced,
            project.latitude ?: 0.0,
            project.longitude ?: 0.0,
            0.0,
            object : NativePhotogrammetry.ProgressListener {
                override fun onProgress(message: String, progress: Float): Boolean {
                    if (cancelled.get()) return false
                    // Engine progress 0..1 is mapped to 1..95 (0.5 gives 47), leaving 100 for the
                    // final completion update.
                    val percent = (progress * 95f).toInt().coerceIn(1, 95)
                    runs.update(project.id, runId, MODE_PHOTOGRAMMETRY, message, percent, true)
                    notifyProgress(project.id, runId, message, percent)
                    return true
                }
            },
        )
        // Checked before parsing so a cancelled run reports cancellation rather than whatever
        // result the engine returned.
        if (cancelled.get()) throw IllegalStateException("Reconstrucció cancel·lada.")
        val result = engine.parseResult(json)
        if (!result.ok) throw IllegalStateException(result.message.ifBlank { "No s’han pogut orientar les imatges." })

        // When the engine georeferenced the result, its reference origin replaces the project
        // coordinates; altitude comes only from the engine and is null otherwise.
        val effectiveLat = result.refLat.takeIf { result.georeferenced } ?: project.latitude
        val effectiveLon = result.refLon.takeIf { result.georeferenced } ?: project.longitude
        val effectiveAlt = if (result.georeferenced) result.refAlt else null
        // Si hem georeferenciat un projecte sense GPS, persisteix els orígens.
        if (result.georeferenced && project.latitude == null && project.longitude == null) {
            app.database.projects().details(
                project.id, project.description, "EXIF_GPS",
                result.refLat, result.refLon, 3f,
                System.currentTimeMillis(),
            )
        }

        val produced = mutableListOf<String>()
        // Each product gets now plus 0 to 3 as its creation time, giving distinct, ordered
        // timestamps within one run.
        val now = System.currentTimeMillis()

        // Each product is saved only if the engine flagged it, the file exists and verifyAsset
        // returns a positive value; otherwise it is skipped silently.
        val pointCloudFile = File(workDir, "point_cloud.ply")
        if (result.hasPointCloud && pointCloudFile.isFile &&
            ModelFiles.verifyAsset(pointCloudFile, "ply", "pointcloud") > 0L
        ) {
            saveGeneratedModel(
                app, project.id, pointCloudFile, null,
                "${project.title} · Núvol de punts (${result.densePoints} pts)",
                "ply", "pointcloud", effectiveLat, effectiveLon, effectiveAlt, now,
            )
            produced += "Núvol PLY"
        }

        val mesh = File(workDir, "textured_mesh.glb")
        if (result.hasMeshGlb && mesh.isFile && ModelFiles.verifyAsset(mesh, "glb", "mesh") > 0L) {
            saveGeneratedModel(
                app, project.id, mesh, null,
                "${project.title} · Malla 3D (${result.meshTriangles} tris)",
                "glb", "mesh", effectiveLat, effectiveLon, effectiveAlt, now + 1,
            )
            produced += "Malla 3D GLB"
        }

        if (result.hasOrthophoto) {
            val orthoFile = File(workDir, "orthophoto.tif")
            val orthoPreview = File(workDir, "orthophoto.preview.png").takeIf { it.isFile }
            if (orthoFile.isFile && ModelFiles.verifyAsset(orthoFile, "tif", "orthophoto") > 0L) {
                // Metres are shown as centimetres, for example 0.025 gives "2.5 cm/px"; format
                // uses the default locale, so the decimal separator follows it.
                val gsdLabel = if (result.orthoGsdMetres > 0) {
                    "%.1f cm/px".format(result.orthoGsdMetres * 100.0)
                } else "GeoTIFF"
                saveGeneratedModel(
                    app, project.id, orthoFile, orthoPreview,
                    "${project.title} · Ortofoto ($gsdLabel)",
                    "tif", "orthophoto", effectiveLat, effectiveLon, effectiveAlt, now + 2,
                )
                produced += "Ortofoto GeoTIFF"
            }
        }
        if (result.hasDsm) {
            val dsmFile = File(workDir, "dsm.tif")
            val dsmPreview = File(workDir, "dsm.preview.png").takeIf { it.isFile }
            if (dsmFile.isFile && ModelFiles.verifyAsset(dsmFile, "tif", "dsm") > 0L) {
                saveGeneratedModel(
                    app, project.id, dsmFile, dsmPreview,
                    "${project.title} · Model d’Elevació MDS",
                    "tif", "dsm", effectiveLat, effectiveLon, effectiveAlt, now + 3,
                )
                produced += "MDS GeoTIFF"
            }
        }

        // An engine result that reported success but yielded no verified product is still turned
        // into a failure.
        if (produced.isEmpty()) {
            throw IllegalStateException("La reconstrucció ha finalitzat però no s’ha generat cap producte.")
        }
        // Example message: "Completat (18/20 càmeres): Núvol PLY, Malla 3D GLB".
        runs.update(
            project.id, runId, MODE_PHOTOGRAMMETRY,
            "Completat (${result.imagesRegistered}/${result.imagesTotal} càmeres): ${produced.joinToString(", ")}",
            100, false,
        )
    }

    private suspend fun runGaussianFromCaptures(
        app: CaptureApp,
        engine: NativePhotogrammetry,
        project: Project,
        inputs: List<CaptureMedia>,
        runId: String,
        workDir: File,
    ) {
        val options = runs.readGaussianOptions(project.id, runId)
        // Vulkan training is used only when the option asks for it and canStartBrushVulkan allows
        // it on this device.
        val preferVulkan = options.preferVulkanTrainer && canStartBrushVulkan(this)
        val args = prepareCameraInputs(app, inputs)

        val geoReferenced = project.latitude != null && project.longitude != null
        // Feature side is at least 1024 (800 becomes 1024) and dense side is clamped to 640..1280;
        // the Vulkan choice is passed both directly and negated in the flag slots.
        val json = engine.reconstruct(
            workDir.absolutePath, workDir.absolutePath, args.paths, args.widths, args.heights,
            args.focals, args.lats, args.lons, args.alts, args.hasGps,
            maxOf(1024, options.maxResolution), 4000, if (project.scene.isAerialDefault) 16 else 12, !preferVulkan,
            options.maxResolution.coerceIn(640, 1280), 48,
            false, false, false, false,
            preferVulkan, !preferVulkan,
            project.scene.isAerialDefault,
            1024,
            0.0,
            geoReferenced,
            project.latitude ?: 0.0, project.longitude ?: 0.0, 0.0,
            object : NativePhotogrammetry.ProgressListener {
                override fun onProgress(message: String, progress: Float): Boolean {
                    if (cancelled.get()) return false
                    // Progress is capped at 90 here (0.5 gives 45), and 100 is kept for the
                    // completion update.
                    val percent = (progress * 90f).toInt().coerceIn(1, 90)
                    runs.update(project.id, runId, MODE_GAUSSIAN, message, percent, true)
                    notifyProgress(project.id, runId, message, percent)
                    return true
                }
            },
        )
        if (cancelled.get()) throw IllegalStateException("Reconstrucció cancel·lada.")
        val result = engine.parseResult(json)
        if (!result.ok) throw IllegalStateException(result.message.ifBlank { "No s’han pogut calibrar les càmeres per a Gaussian Splatting." })

        val effectiveLat = result.refLat.takeIf { result.georeferenced } ?: project.latitude
        val effectiveLon = result.refLon.takeIf { result.georeferenced } ?: project.longitude
        val effectiveAlt = if (result.georeferenced) result.refAlt else null

        // In this branch the run record is marked 100% once the dataset is handed over, even
        // though training continues under LocalRuns.
        if (preferVulkan && result.hasColmapDataset) {
            // Amb Vulkan, l'entrenament 3DGS es fa a partir del dataset COLMAP exportat.
            val colmap = File(workDir, "colmap_undistorted")
            val zip = File(workDir, "colmap_posed.zip")
            zipDirectory(colmap, zip)
            val localRuns = LocalRuns(this)
            val brushRunId = localRuns.prepareGeneratedDataset(
                project.id, zip, options.iterations, options.maxSplats, options.maxResolution,
                effectiveLat, effectiveLon, effectiveAlt,
            )
            // localRuns.start is invoked on the main thread, and the coroutine resumes afterwards
            // on Dispatchers.Default.
            withContext(Dispatchers.Main) {
                localRuns.start(project.id, brushRunId)
            }
            runs.update(
                project.id, runId, MODE_GAUSSIAN,
                "Poses calibrades (${result.imagesRegistered}/${result.imagesTotal}). " +
                    "Entrenant 3DGS amb GPU Vulkan…",
                100, false,
            )
            return
        }

        val splat = File(workDir, "gaussian_splat.ply")
        // A missing splat file is a failure in this mode; ModelFiles.verify then supplies the
        // count used in the title and message.
        if (!result.hasGaussianSplat || !splat.isFile) throw IllegalStateException("No s’ha pogut generar el model Gaussian Splat PLY.")
        val splatCount = ModelFiles.verify(splat, "ply")
        saveGeneratedModel(
            app, project.id, splat, null,
            "${project.title} · Gaussian Splat ($splatCount splats)",
            "ply", "gaussian", effectiveLat, effectiveLon, effectiveAlt, System.currentTimeMillis(),
        )
        runs.update(
            project.id, runId, MODE_GAUSSIAN,
            "Gaussian Splat generat localment ($splatCount splats).",
            100, false,
        )
    }

    /**
     * Moves one product into app storage and records it. The size is read before the move, a
     * failed rename falls back to copy-then-delete, and the database row is inserted only after
     * the file is in place. A preview is copied but its source is left in workDir, where the
     * finally block in execute removes it.
     */
    private suspend fun saveGeneratedModel(
        app: CaptureApp,
        projectId: String,
        source: File,
        preview: File?,
        title: String,
        extension: String,
        role: String,
        latitude: Double?,
        longitude: Double?,
        altitude: Double?,
        createdAt: Long,
    ) {
        val id = UUID.randomUUID().toString()
        val model = Model(
            id, projectId, title, extension, null, source.length(), createdAt,
            role, latitude, longitude, altitude,
        )
        val target = app.storage.file(model)
        if (!source.renameTo(target)) { source.copyTo(target, overwrite = true); source.delete() }
        if (preview != null && preview.isFile) {
            val pt = app.storage.previewFile(model)
            if (!preview.renameTo(pt)) preview.copyTo(pt, overwrite = true)
        }
        app.database.projects().insert(model)
    }

    /**
     * Builds parallel arrays indexed like inputs. Missing dimensions default to 1920×1080, and
     * focal length is estimated in pixels from the long edge: a 35 mm-equivalent of 26 on a 4000
     * px edge gives 4000 × 26 / 36 ≈ 2889.
     */
    private fun prepareCameraInputs(app: CaptureApp, inputs: List<CaptureMedia>): CameraInputs {
        val paths = Array(inputs.size) { "" }
        val widths = IntArray(inputs.size)
        val heights = IntArray(inputs.size)
        val focals = DoubleArray(inputs.size)
        val lats = DoubleArray(inputs.size)
        val lons = DoubleArray(inputs.size)
        val alts = DoubleArray(inputs.size)
        val hasGps = BooleanArray(inputs.size)

        inputs.forEachIndexed { index, media ->
            val file = app.storage.file(media)
            paths[index] = file.absolutePath
            val width = media.width ?: 1920
            val height = media.height ?: 1080
            widths[index] = width
            heights[index] = height
            val longEdge = maxOf(width, height).toDouble()
            val focal = media.focalLength35mm
            val focalMm = media.focalLengthMm
            focals[index] = when {
                focal != null && focal > 0 -> longEdge * (focal / 36.0)
                // A raw focal of 4.3 mm on 4000 px gives 4000 × 4.3 / 6.4 = 2687.5, clamped to
                // 1800..10000; with no usable focal the estimate is 0.82 × long edge, 3280.
                focalMm != null && focalMm > 0.5 -> (longEdge * (focalMm / 6.4)).coerceIn(longEdge * 0.45, longEdge * 2.5)
                else -> longEdge * 0.82
            }
            val latitude = media.gpsLatitude
            val longitude = media.gpsLongitude
            // GPS counts only when both latitude and longitude exist; altitude then defaults to
            // 0.0, and cameras without GPS keep zeros with hasGps false.
            if (latitude != null && longitude != null) {
                hasGps[index] = true
                lats[index] = latitude
                lons[index] = longitude
                alts[index] = media.gpsAltitude ?: 0.0
            }
        }

        return CameraInputs(paths, widths, heights, focals, lats, lons, alts, hasGps)
    }

    /**
     * Holds the per-camera arrays; all have the same length and the same order as the selected
     * photos.
     */
    private class CameraInputs(
        val paths: Array<String>,
        val widths: IntArray,
        val heights: IntArray,
        val focals: DoubleArray,
        val lats: DoubleArray,
        val lons: DoubleArray,
        val alts: DoubleArray,
        val hasGps: BooleanArray,
    )

    /**
     * Writes every regular file under root with its path relative to root, using forward slashes;
     * empty directories produce no entries.
     */
    private fun zipDirectory(root: File, outZip: File) {
        ZipOutputStream(outZip.outputStream().buffered()).use { zip ->
            root.walkTopDown().filter { it.isFile }.forEach { file ->
                val entry = file.relativeTo(root).invariantSeparatorsPath
                zip.putNextEntry(ZipEntry(entry))
                file.inputStream().buffered().use { input -> input.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    private fun notifyProgress(projectId: String, runId: String, message: String, percent: Int) {
        // On Android 13 and later without notification permission, progress updates are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(projectId, runId, message, percent))
    }

    private fun notification(projectId: String, runId: String, message: String, percent: Int): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists leaves its settings unchanged, so calling this on
        // every update is harmless.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Reconstrucció 3D local", NotificationManager.IMPORTANCE_LOW),
        )
        // Request code 1 with FLAG_UPDATE_CURRENT replaces the extras on each rebuild, so the
        // cancel action always names the run shown.
        val cancel = PendingIntent.getService(
            this, 1,
            Intent(this, PhotogrammetryService::class.java).setAction(ACTION_CANCEL)
                .putExtra(EXTRA_PROJECT, projectId).putExtra(EXTRA_RUN, runId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val title = if (activeMode == MODE_GAUSSIAN) "Gaussian Splatting local" else "Fotogrametria local"
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText("$message ($percent%)")
            .setProgress(100, percent, percent <= 1)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Cancel·la", cancel).build())
            .build()
    }

    /**
     * Cancelling the scope here reaches execute as a CancellationException, which records the
     * cancel message.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * These action, extra and mode strings are the keys the intent handling above reads and
     * writes.
     */
    private companion object {
        const val ACTION_CANCEL = "cancel"
        const val CHANNEL_ID = "photogrammetry"
        const val NOTIFICATION_ID = 612
        const val EXTRA_PROJECT = "project"
        const val EXTRA_RUN = "run"
        const val EXTRA_MODE = "mode"
        const val MODE_PHOTOGRAMMETRY = "photogrammetry"
        const val MODE_GAUSSIAN = "gaussian"
    }
}
