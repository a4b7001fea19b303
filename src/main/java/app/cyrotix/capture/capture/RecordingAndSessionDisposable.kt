/*
 * Releases resources in order: it marks the shared active flag false, stops any running recording,
 * then closes the bound camera session.
 */
package app.cyrotix.capture.capture

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/** Releases CameraX objects owned by this composition level. */
internal class RecordingAndSessionDisposable(
    private val active: Ref.BooleanRef,
    private val recordingState: MutableState<Recording?>,
    private val bound: Ref.ObjectRef<CameraSession?>
) : DisposableEffectResult {
    /**
     * A null recording or session simply skips its release step.
     */
    override fun dispose() {
        active.element = false
        recordingState.value?.stop()
        bound.element?.close()
    }
}
