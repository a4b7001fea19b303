/*
 * Suspending action that shows a banner, extracts frames from a video at the given interval and
 * resolution, then reports the returned count.
 */
package app.cyrotix.capture.quality

import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.projects.CaptureMedia

internal class ExtractFrames(
  private val state: CaptureState,
  private val app: CaptureApp,
  private val video: CaptureMedia,
  private val intervalMs: Long,
  private val resolution: Int,
) {
  suspend fun invoke() {
    state.transferBanner.value = "Extraient fotogrames nítids del vídeo…"
    // If extraction throws, the message below is never set.
    val count = app.storage.extract(video, intervalMs, resolution)
    state.message.value = "$count fotogrames extrets i seleccionats per al processament."
  }
}
