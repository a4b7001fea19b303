package app.cyrotix.capture.capture

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

/** Owns the background executor used by ImageAnalysis on the capture screen. */
internal class AnalysisExecutorDisposable(
    private val analysisExecutor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        // shutdown lets a task already queued finish but rejects any new analysis work.
        analysisExecutor.shutdown()
    }
}
