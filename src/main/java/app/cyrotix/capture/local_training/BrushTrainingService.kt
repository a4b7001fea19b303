/*
 * Runs one on-device Gaussian splat training job as a foreground service. It drives a native
 * engine reached only through reflection, then saves the engine's PLY output as a project model.
 * onStartCommand records the project and run ids and launches train on a main-thread scope. train
 * takes a file lock, prepares inputs on the IO dispatcher, starts the engine, then polls every two
 * seconds until the engine's listener completes the finished deferred. Every outcome reaches
 * finish, which records a status once and then kills the process.
 */
package app.cyrotix.capture.local_training

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.viewer.ModelFiles
import java.io.File
import java.io.RandomAccessFile
import java.lang.reflect.Proxy
import java.nio.channels.FileLock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BrushTrainingService : Service() {

    /**
     * SupervisorJob keeps one failing child from cancelling the scope; onDestroy cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var runs: LocalRuns
    private var lockFile: RandomAccessFile? = null
    private var lock: FileLock? = null

    private var project: String? = null
    private var run: String? = null
    private var totalIterations = BRUSH_ITERATIONS
    /**
     * progress and heartbeat are written from the engine's listener callbacks and read by the
     * polling loop, hence atomics.
     */
    private val progress = AtomicInteger(0)
    private val heartbeat = AtomicLong(0)
    /**
     * Completed only by the listener's onTrainingComplete; the polling loop exits once it is
     * complete.
     */
    private val finished = CompletableDeferred<Unit>()
    /**
     * Set by finish so the terminal status is written once and later cancel requests for the same
     * run are ignored.
     */
    private var terminal = false

    override fun onCreate() { super.onCreate(); runs = LocalRuns(this) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra("project")
        val runId = intent?.getStringExtra("run")
        if (intent?.action == "cancel") {
            // A cancel is honoured only for the active, unfinished run. With no active run it just
            // stops the service. A cancel naming another run while one is active is ignored.
            if (id == project && runId == run && !terminal && id != null && runId != null) finish(id, runId, "Cancel·lat")
            else if (run == null) stopSelf()
            return START_NOT_STICKY
        }
        // A start request must carry both ids; otherwise the service stops without doing anything.
        if (id == null || runId == null) { stopSelf(); return START_NOT_STICKY }
        if (run != null) {
            // A second run arriving while one is active is marked as rejected with progress 0, and
            // the active run carries on; a repeat of the same run is ignored.
            if (runId != run) runs.update(id, runId, "Ja hi ha un entrenament actiu", 0)
            return START_NOT_STICKY
        }
        project = id; run = runId
        val cfg = runs.readConfig(id, runId)
        // Only feeds the first notification; startBrush later overwrites it with the clamped
        // value, so a configured 10000 shows as 10000 at first and then as 6000.
        totalIterations = cfg?.optInt("iterations", BRUSH_ITERATIONS) ?: BRUSH_ITERATIONS
        // Notification id 611 is reused by notify in the polling loop, so each update replaces
        // this notification.
        startForeground(611, notification(id, runId, 0))
        scope.launch { train(id, runId) }
        return START_NOT_STICKY
    }

    private suspend fun train(projectId: String, runId: String) {
        try {
            val dir = runs.directory(projectId, runId)
            val archive = File(dir, "dataset.zip")
            val cfg = runs.readConfig(projectId, runId)

            lockFile = RandomAccessFile(runs.lockFile(), "rw")
            // tryLock returns null while another process holds the lock; error() turns that into
            // an exception that train's catch passes to finish.
            lock = lockFile?.channel?.tryLock()
                ?: error("Ja hi ha un entrenament actiu.")
            val started = SystemClock.elapsedRealtime()
            heartbeat.set(started)
            runs.update(projectId, runId, "Carregant el conjunt", 0)

            // The budget must be available before starting. Inside the loop it is only rechecked
            // with initial = false.
            withContext(Dispatchers.IO) {
                verifyBudget(this@BrushTrainingService, initial = true)
                validateArchive(archive)
                startBrush(archive, dir, cfg)
            }

            while (!finished.isCompleted) {
                delay(2000)
                val now = SystemClock.elapsedRealtime()
                // Two limits apply: 45 minutes since start, and 3 minutes without a progress
                // callback. If the last onProgress was at 600000 ms, the check fails at 780000 ms.
                if (now - started >= 45 * 60_000 || now - heartbeat.get() >= 3 * 60_000) error("El motor ha deixat de respondre.")
                verifyBudget(this, initial = false)
                val step = progress.get()
                // A step of 0 means no progress callback yet, so the status still reads as
                // loading.
                runs.update(projectId, runId, if (step == 0) "Carregant el conjunt" else "Entrenant", step)
                // From API 33 posting needs the POST_NOTIFICATIONS grant; without it the update is
                // skipped and the loop continues.
                if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED)
                    getSystemService(NotificationManager::class.java).notify(611, notification(projectId, runId, step))
            }

            withContext(Dispatchers.IO) {
                val app = application as CaptureApp
                val ply = File(dir, "brush-result.ply")
                // The value returned here is shown in the model title as the splat count.
                val splats = ModelFiles.verify(ply, "ply")
                val props = cfg ?: JSONObject()
                // A coordinate is kept only if its key exists and the value is finite; optDouble
                // gives NaN for non-numeric values, which becomes null here.
                val latitude = props.takeIf { it.has("latitude") }?.optDouble("latitude")?.takeUnless { it.isNaN() || it.isInfinite() }
                val longitude = props.takeIf { it.has("longitude") }?.optDouble("longitude")?.takeUnless { it.isNaN() || it.isInfinite() }
                val altitude = props.takeIf { it.has("altitude") }?.optDouble("altitude")?.takeUnless { it.isNaN() || it.isInfinite() }
                val project = app.database.projects().projectById(projectId)
                val model = Model(runId, projectId, "${project?.title ?: "Gaussian Splat"} · Brush Vulkan ($splats splats)",
                    "ply", null, ply.length(), System.currentTimeMillis(), "gaussian", latitude, longitude, altitude, null, null)
                // The database row is inserted only after the file has moved into model storage; a
                // failed rename ends the run with this message.
                if (!ply.renameTo(app.storage.file(model))) error("No s’ha pogut desar el PLY.")
                app.database.projects().insert(model)
                archive.delete()
            }
            finish(projectId, runId, "Gaussian Splat desat (${totalIterations} iteracions)")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: LinkageError) {
            finish(projectId, runId, "La biblioteca nativa Brush no es pot carregar.")
        } catch (error: Exception) {
            // Messages are cut to 150 characters before they are stored as the run status.
            finish(projectId, runId, error.message?.take(150) ?: "Entrenament interromput")
        }
    }

    private fun startBrush(archive: File, dir: File, cfg: JSONObject?) {
        // Each setting is clamped to a fixed range: 100 iterations becomes 300, and 9000 becomes
        // 6000.
        val iterations = (cfg?.optInt("iterations", BRUSH_ITERATIONS) ?: BRUSH_ITERATIONS).coerceIn(300, 6000)
        val maxSplats = (cfg?.optInt("maxSplats", 100000) ?: 100000).coerceIn(10000, 500000)
        val resolution = (cfg?.optInt("maxResolution", 960) ?: 960).coerceIn(480, 1600)
        totalIterations = iterations
        val loader = javaClass.classLoader
        // initialize = true runs the engine classes' static initializers here, inside train's try
        // block.
        val engine = Class.forName("com.splats.brush.BrushEngine", true, loader)
        val configClass = Class.forName("com.splats.brush.BrushConfig", true, loader)
        val listenerClass = Class.forName("com.splats.brush.BrushProgressListener", true, loader)
        val config = configClass.getDeclaredConstructor().newInstance()
        configClass.getMethod("setTotalTrainIters", Int::class.javaPrimitiveType).invoke(config, iterations)
        configClass.getMethod("setMaxSplats", Int::class.javaPrimitiveType).invoke(config, maxSplats)
        configClass.getMethod("setMaxResolution", Int::class.javaPrimitiveType).invoke(config, resolution)
        // SH de grau 1.
        configClass.getMethod("setShDegree", Int::class.javaPrimitiveType).invoke(config, 1)
        // Cachés de mida fixa.
        configClass.getMethod("setMaxSceneBatchCacheSize", String::class.java).invoke(config, "256MiB")
        // Exporta el .ply només en acabar l'última iteració.
        configClass.getMethod("setExportEvery", Int::class.javaPrimitiveType).invoke(config, iterations)
        // On escriure el .ply exportat i amb quin nom.
        configClass.getMethod("setExportPath", String::class.java).invoke(config, dir.absolutePath)
        configClass.getMethod("setExportName", String::class.java).invoke(config, "brush-result.ply")
        // A dynamic proxy implements the engine's listener interface, and dispatch goes by method
        // name. Any other method is ignored.
        val listener = Proxy.newProxyInstance(loader, arrayOf(listenerClass)) { _, method, arguments ->
            when (method.name) {
                "onProgress" -> {
                    // The first argument is the current iteration. Storing the time along with it
                    // resets the stall timer checked in train.
                    progress.set(arguments?.get(0) as Int)
                    heartbeat.set(SystemClock.elapsedRealtime())
                }
                "onTrainingComplete" -> finished.complete(Unit)
            }
            // The handler returns null for every listener method.
            null
        }
        // Both engine calls pass a null receiver, so they are invoked as static methods.
        engine.getMethod("setProgressListener", listenerClass).invoke(null, listener)
        engine.getMethod("start", Context::class.java, Uri::class.java, configClass)
            .invoke(null, this, Uri.fromFile(archive), config)
    }

    private fun notification(project: String, run: String, step: Int): Notification {
        // Creating a channel whose id already exists is allowed, so this runs safely on every
        // update.
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("brush", "Entrenament Brush 3DGS", NotificationManager.IMPORTANCE_LOW))
        val cancel = Intent(this, BrushTrainingService::class.java).setAction("cancel").putExtra("project", project).putExtra("run", run)
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of the existing
        // PendingIntent, so the cancel action names the current project and run.
        val pending = PendingIntent.getService(this, 0, cancel, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, "brush")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("3D Gaussian Splatting local (GPU Vulkan)")
            .setContentText("$step / $totalIterations iteracions")
            .setProgress(totalIterations, step, step == 0)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Cancel·la", pending).build())
            .build()
    }

    private fun finish(project: String, run: String, status: String) {
        // A second call, such as a cancel racing a completion, returns here without overwriting
        // the status.
        if (terminal) return
        terminal = true
        try {
            runs.update(project, run, status, progress.get())
            val dir = runs.directory(project, run)
            File(dir, "dataset.zip").delete()
        } finally {
            // The finally block stops the foreground state and ends the process even if the status
            // update throws.
            stopForeground(STOP_FOREGROUND_REMOVE)
            // Acaba el procés sencer, inclòs el motor natiu.
            Process.killProcess(Process.myPid())
        }
    }

    override fun onDestroy() {
        // When finish kills the process, onDestroy does not run, and the operating system releases
        // the file lock when the process exits.
        scope.cancel()
        lock?.close()
        lockFile?.close()
        super.onDestroy()
    }
}

const val BRUSH_ITERATIONS = 1500
