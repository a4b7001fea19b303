// Stands in for the CameraX calls CameraSession makes, which need a device camera: Robolectric
// shadows (registered in robolectric.properties, androidx.camera instrumented) that bind use cases to
// StandInCamera, save its scene as the photo, feed its frames to the analyzer and write its clip.
package app.cyrotix.capture.stubs.camera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.UseCase
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.AudioStats
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** getInstance without CameraX's Camera2 start-up: the provider is at once ready. */
@Implements(ProcessCameraProvider.Companion::class)
class ShadowProcessCameraProviderCompanion {
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
        Futures.immediateFuture(ReflectionHelpers.getStaticField(ProcessCameraProvider::class.java, "sAppInstance"))
}

@Implements(ProcessCameraProvider::class)
class ShadowProcessCameraProvider {
    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
        // The owner and selector are not used and null is returned, unlike CameraX, whose
        // bindToLifecycle returns the bound Camera.
        StandInCamera.bind(useCases.toList())
        return null
    }

    @Implementation
    fun unbind(vararg useCases: UseCase) = StandInCamera.unbind(useCases.toList())

    @Implementation
    fun unbindAll() = StandInCamera.unbind(StandInCamera.bound.toList())
}

@Implements(ImageCapture::class)
class ShadowImageCapture {
    @RealObject private lateinit var real: ImageCapture

    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        val scene = StandInCamera.scene
        val file = options.file
        // Only file-backed options are saved. MediaStore or OutputStream options, which CameraX
        // supports, end in ERROR_CAMERA_CLOSED here.
        if (scene == null || file == null || real !in StandInCamera.bound) {
            executor.execute { callback.onError(ImageCaptureException(ImageCapture.ERROR_CAMERA_CLOSED, "No camera", null)) }
            return
        }
        file.outputStream().use { scene.compress(Bitmap.CompressFormat.JPEG, real.jpegQuality, it) }
        options.metadata.location?.let { ExifInterface(file).apply { setGpsInfo(it) }.saveAttributes() }
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file))) }
    }
}

@Implements(ImageAnalysis::class)
class ShadowImageAnalysis {
    @Volatile private var target: Pair<Executor, ImageAnalysis.Analyzer>? = null
    private val busy = AtomicBoolean()

    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) { target = executor to analyzer }

    @Implementation
    fun clearAnalyzer() { target = null }

    /** KEEP_ONLY_LATEST: a frame is dropped while the analyzer still holds the previous one. */
    fun deliver(scene: Bitmap) {
        val (executor, analyzer) = target ?: return
        // A frame that finds the analyzer busy is lost. CameraX's KEEP_ONLY_LATEST instead keeps
        // the newest frame and delivers it once the held one closes.
        if (!busy.compareAndSet(false, true)) return
        val frame = SceneFrame(scene) { busy.set(false) }
        try {
            executor.execute { analyzer.analyze(frame) }
        } catch (e: RejectedExecutionException) {
            busy.set(false)
        }
    }
}

@Implements(Recorder::class)
class ShadowRecorder {
    private val started = HashMap<Recording, Pair<PendingRecording, Long>>()

    @Implementation
    fun start(pending: PendingRecording): Recording {
        val recording = ReflectionHelpers.callStaticMethod<Recording>(
            Recording::class.java, "from",
            from(PendingRecording::class.java, pending), from(Long::class.javaPrimitiveType, started.size + 1L),
        )
        synchronized(started) { started[recording] = pending to System.nanoTime() }
        // Unlike CameraX's Recorder, no Start or Status event is sent, so the listener hears only
        // the Finalize that stop sends.
        return recording
    }

    /** Writes the stand-in's clip to the output file and sends Finalize. */
    @Implementation
    fun stop(recording: Recording, error: Int, cause: Throwable?) {
        val (pending, start) = synchronized(started) { started.remove(recording) } ?: return
        // PendingRecording's getters are Kotlin-internal to CameraX.
        val options = ReflectionHelpers.callInstanceMethod<OutputOptions>(pending, "getOutputOptions")
        // Non-file outputs such as MediaStoreOutputOptions, which CameraX accepts, fail this cast.
        val file = (options as FileOutputOptions).file
        StandInCamera.video?.copyTo(file, overwrite = true)
        val audio = call<AudioStats>(AudioStats::class.java, "of", from(Int::class.javaPrimitiveType, AudioStats.AUDIO_STATE_DISABLED),
            from(Throwable::class.java, null), from(Double::class.javaPrimitiveType, 0.0), from(Long::class.javaPrimitiveType, 0L))
        val stats = call<RecordingStats>(RecordingStats::class.java, "of", from(Long::class.javaPrimitiveType, System.nanoTime() - start),
            from(Long::class.javaPrimitiveType, file.length()), from(AudioStats::class.java, audio))
        val results = call<OutputResults>(OutputResults::class.java, "of", from(Uri::class.java, Uri.fromFile(file)))
        val common = arrayOf(from(OutputOptions::class.java, options), from(RecordingStats::class.java, stats), from(OutputResults::class.java, results))
        val event = if (file.length() > 0) call<VideoRecordEvent>(VideoRecordEvent::class.java, "finalize", *common)
        else call(VideoRecordEvent::class.java, "finalizeWithError", *common,
            from(Int::class.javaPrimitiveType, VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA), from(Throwable::class.java, null))
        val listener = ReflectionHelpers.callInstanceMethod<Consumer<VideoRecordEvent>>(pending, "getEventListener")
        ReflectionHelpers.callInstanceMethod<Executor>(pending, "getListenerExecutor").execute { listener.accept(event) }
    }

    private fun <T> call(type: Class<*>, name: String, vararg args: ReflectionHelpers.ClassParameter<*>): T =
        ReflectionHelpers.callStaticMethod(type, name, *args)
}
