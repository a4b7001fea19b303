/*
 * Binds CameraX use cases for photo or video mode and wraps them in a session that takes pictures,
 * records clips and later unbinds them. The companion bind creates the session: photo mode adds
 * image capture and, when the camera accepts it, a frame analyzer, while video mode adds a
 * recorder. photo and video each need their matching use case and report success through a Boolean
 * callback on the main thread. close clears the analyzer and unbinds only the use cases this
 * session owns.
 */
package app.cyrotix.capture.capture

import android.content.Context
import android.location.Location
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import app.cyrotix.capture.projects.MediaKind
import java.io.File
import java.util.concurrent.Executor

/** CameraX use cases bound to one lifecycle composition. */
internal class CameraSession(
    private val context: Context,
    private val provider: ProcessCameraProvider,
    private val previewView: PreviewView,
    private val preview: Preview,
    private val image: ImageCapture?,
    private val analysis: ImageAnalysis?,
    private val video: VideoCapture<Recorder>?
) {
    /**
     * Saves one still to file with the optional location embedded, then calls finish(true) when
     * the image is saved or finish(false) on any capture error.
     */
    fun photo(
        file: File,
        location: Location?,
        finish: (Boolean) -> Unit
    ) {
        // Throws IllegalStateException in a video-mode session, where image is null.
        val capture = checkNotNull(image)
        // Matches output orientation to the current display rotation; if the view has no display
        // yet, the previous target rotation is kept.
        previewView.display?.rotation?.let(capture::setTargetRotation)
        val metadata = ImageCapture.Metadata().also { it.location = location }
        val options = ImageCapture.OutputFileOptions.Builder(file).setMetadata(metadata).build()
        capture.takePicture(
            options,
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    finish(true)
                }

                override fun onError(exception: ImageCaptureException) {
                    finish(false)
                }
            }
        )
    }

    /**
     * Starts a recording to file and returns its handle; the caller must stop it, and finish fires
     * once the recording is finalized.
     */
    fun video(
        file: File,
        location: Location?,
        finish: (Boolean) -> Unit
    ): Recording {
        // Throws IllegalStateException in a photo-mode session.
        val capture = checkNotNull(video)
        previewView.display?.rotation?.let(capture::setTargetRotation)
        // Location is set only when provided, so a null location leaves the output options without
        // one.
        val outputOptions = FileOutputOptions.Builder(file)
            .apply { if (location != null) setLocation(location) }
            .build()
        return capture.output
            .prepareRecording(context, outputOptions)
            .start(ContextCompat.getMainExecutor(context)) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    // A recording is valid when the file is non-empty and there is either no error
                    // or only the source-inactive error; for example, a 2 MB file finalized with
                    // ERROR_SOURCE_INACTIVE yields true, while a 0-byte file yields false even
                    // without an error.
                    val recordingWasValid = file.length() > 0 &&
                        (!event.hasError() || event.error == VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE)
                    finish(recordingWasValid)
                }
            }
    }

    /**
     * Clears the analyzer first, then unbinds; listOfNotNull skips use cases this mode never
     * created.
     */
    fun close() {
        // runCatching swallows a failure here so that unbinding still happens.
        runCatching { analysis?.clearAnalyzer() }
        provider.unbind(*listOfNotNull<UseCase>(preview, image, analysis, video).toTypedArray())
    }

    companion object {
        fun bind(
            context: Context,
            provider: ProcessCameraProvider,
            lifecycle: LifecycleOwner,
            view: PreviewView,
            mode: MediaKind,
            analysisExecutor: Executor,
            onFrame: (ImageProxy) -> Unit
        ): CameraSession {
            // Drops every binding on this provider, including those of an earlier session, so that
            // only the new use cases stay bound.
            provider.unbindAll()
            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(view.surfaceProvider)
            }
            if (mode == MediaKind.PHOTO) {
                val imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setJpegQuality(94)
                    .build()
                // Keeps only the newest YUV frame, so a slow onFrame drops intermediate frames
                // instead of queuing them.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                    .build().apply {
                        setAnalyzer(analysisExecutor) { frame -> onFrame(frame) }
                    }
                // If binding all three use cases throws, the exception is caught here and the
                // fallback below runs.
                val bound = runCatching {
                    provider.bindToLifecycle(
                        lifecycle,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        imageCapture,
                        imageAnalysis
                    )
                }
                if (bound.isSuccess) {
                    return CameraSession(
                        context = context,
                        provider = provider,
                        previewView = view,
                        preview = preview,
                        image = imageCapture,
                        analysis = imageAnalysis,
                        video = null
                    )
                }
                // Preview + capture merece prioridad frente a la ayuda de solape.
                imageAnalysis.clearAnalyzer()
                // This fallback binds without analysis; unlike the first attempt, a failure here
                // propagates to the caller.
                provider.bindToLifecycle(
                    lifecycle,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageCapture
                )
                return CameraSession(
                    context = context,
                    provider = provider,
                    previewView = view,
                    preview = preview,
                    image = imageCapture,
                    analysis = null,
                    video = null
                )
            }
            // The recorder tries FHD, then HD, then SD, and takes the first quality the camera
            // supports.
            val recorder = Recorder.Builder()
                .setQualitySelector(
                    QualitySelector.fromOrderedList(
                        listOf(Quality.FHD, Quality.HD, Quality.SD)
                    )
                )
                .build()
            val videoCapture = VideoCapture.withOutput(recorder)
            provider.bindToLifecycle(
                lifecycle,
                CameraSelector.DEFAULT_BACK_CAMERA,
                preview,
                videoCapture
            )
            return CameraSession(
                context = context,
                provider = provider,
                previewView = view,
                preview = preview,
                image = null,
                analysis = null,
                video = videoCapture
            )
        }
    }
}
