package app.cyrotix.capture.local_training

import android.app.ActivityManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.projects.CaptureMedia
import app.cyrotix.capture.projects.MediaKind
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.projects.Scene
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs

/** The device facts, a project with photos, and the app's services run as the system would. */
internal object Local {
    val app: CaptureApp get() = ApplicationProvider.getApplicationContext()

    fun device(abi: String = "arm64-v8a", battery: Int = 80) {
        ShadowBuild.setSupportedAbis(arrayOf(abi))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, true)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 4L shl 30 })
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 1 shl 19, 1 shl 19)
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, battery)
    }

    /** A 320×240 JPEG: a colour ramp whose blue depends on [seed]. */
    fun jpeg(seed: Int): ByteArray = ByteArrayOutputStream().also { out ->
        Bitmap.createBitmap(IntArray(320 * 240) { Color.rgb(it % 320 * 255 / 320, it / 320, seed * 60 % 256) }, 320, 240, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, 90, out)
    }.toByteArray()

    /** A project with [photos] selected photos taken about 10 m apart northwards. */
    fun project(photos: Int, scene: Scene = Scene.DRONE_AERIAL): Project = runBlocking {
        val project = Project(UUID.randomUUID().toString(), "Parcel·la", scene, 1)
        app.database.projects().insert(project)
        repeat(photos) { i ->
            val bytes = jpeg(i)
            val media = CaptureMedia(UUID.randomUUID().toString(), project.id, MediaKind.PHOTO, i.toLong(), bytes.size.toLong(), 320, 240,
                null, null, null, null, null, true, 1, gpsLatitude = 41.4 + i * 0.00009, gpsLongitude = 2.17, gpsAltitude = 150.0)
            app.storage.file(media).writeBytes(bytes)
            app.database.projects().insert(media)
        }
        project
    }

    fun models(project: Project) = runBlocking { app.database.projects().modelsSnapshot(project.id) }

    /** Runs the main looper two seconds at a time until [value] gives something, for up to two minutes. */
    fun <T : Any> waitFor(what: String, value: () -> T?): T {
        val deadline = System.nanoTime() + Duration.ofMinutes(2).toNanos()
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /** The next intent the app started [type] with (Room's bound service is passed over). */
    fun next(type: Class<out Service>): Intent = waitFor("a start of ${type.simpleName}") {
        generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == type.name }
    }

    /** Creates and starts the service the app asked for next. */
    fun <T : Service> serve(type: Class<T>): ServiceController<T> = Robolectric.buildService(type, next(type)).create().startCommand(0, 1)
}
