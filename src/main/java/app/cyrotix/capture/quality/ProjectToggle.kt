/*
 * Checkbox callback that stores whether a capture is selected in the projects data, running the
 * update through the shared state's run helper.
 */
package app.cyrotix.capture.quality

import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.projects.CaptureMedia

internal class ProjectToggle(
  private val state: CaptureState,
  private val app: CaptureApp,
  private val capture: CaptureMedia,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
    state.run(app, false) { app.database.projects().select(capture.id, checked) }
  }
}
