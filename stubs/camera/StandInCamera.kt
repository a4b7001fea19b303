// Stands in for the device's back camera under Robolectric: what it "sees" is the run's own input
// (a scene Bitmap for preview/analysis/photos, a video file for recordings). The CameraX shadows in
// CameraXShadows.kt route the calls CameraSession makes to it.
package app.cyrotix.capture.stubs.camera

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.robolectric.shadow.api.Shadow

object StandInCamera {
    /** What the lens points at: photos are this image, analysis frames its luma. */
    @Volatile var scene: Bitmap? = null
    /** The clip the recorder writes. */
    @Volatile var video: File? = null

    val bound = CopyOnWriteArrayList<UseCase>()
    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in camera").apply { isDaemon = true } }
    private var ticking: ScheduledFuture<*>? = null

    @Synchronized fun bind(useCases: List<UseCase>) {
        bound.addAllAbsent(useCases)
        // Frames at about 20 fps while anything is bound.
        if (ticking == null) ticking = clock.scheduleWithFixedDelay(::tick, 0, 50, TimeUnit.MILLISECONDS)
    }

    @Synchronized fun unbind(useCases: List<UseCase>) {
        bound.removeAll(useCases.toSet())
        if (bound.isEmpty()) ticking?.cancel(false)?.also { ticking = null }
    }

    private fun tick() {
        val scene = scene ?: return
        bound.filterIsInstance<ImageAnalysis>().forEach { Shadow.extract<ShadowImageAnalysis>(it).deliver(scene) }
    }
}

/** A YUV_420_888 frame of [scene]: Rec. 601 luma plane, neutral chroma planes. */
class SceneFrame(scene: Bitmap, private val onClose: () -> Unit) : ImageProxy {
    private val w = scene.width
    private val h = scene.height
    private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), 0, Matrix(), 0)
    private val planes: Array<ImageProxy.PlaneProxy>
    private var crop = Rect(0, 0, w, h)

    init {
        val argb = IntArray(w * h).also { scene.getPixels(it, 0, w, 0, 0, w, h) }
        val luma = ByteArray(w * h) {
            val p = argb[it]
            ((77 * (p shr 16 and 0xFF) + 150 * (p shr 8 and 0xFF) + 29 * (p and 0xFF)) ushr 8).toByte()
        }
        val chroma = ByteArray((w / 2) * (h / 2)) { 128.toByte() }
        planes = arrayOf(plane(luma, w), plane(chroma, w / 2), plane(chroma.copyOf(), w / 2))
    }

    private fun plane(bytes: ByteArray, stride: Int) = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    override fun close() = onClose()
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getHeight() = h
    override fun getWidth() = w
    override fun getPlanes() = planes
    override fun getImageInfo(): ImageInfo = info
    override fun getImage(): Image? = null
}
