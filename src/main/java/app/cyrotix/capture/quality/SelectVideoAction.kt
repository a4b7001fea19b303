/*
 * Callback that marks a capture as the selected video by writing its id into shared state,
 * replacing any earlier choice.
 */
package app.cyrotix.capture.quality

import androidx.compose.runtime.MutableState

import app.cyrotix.capture.projects.CaptureMedia

internal class SelectVideoAction(
  private val capture: CaptureMedia,
  private val selectedVideo: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    selectedVideo.value = capture.id
  }
}
