/*
 * No-argument callback that deletes one capture's media record and file, running the work through
 * the shared state's run helper.
 */
package app.cyrotix.capture.quality

import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.projects.CaptureMedia

internal class DeleteCaptureAction(
  private val state: CaptureState,
  private val app: CaptureApp,
  private val capture: CaptureMedia,
) : () -> Unit {
  override fun invoke() {
    state.run(app, false) { app.storage.deleteMediaAndFile(capture) }
  }
}
