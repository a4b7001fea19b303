/*
 * A no-argument callback that selects its project and opens the full-screen camera in
 * automatic-overlap drive mode by writing three shared Compose states.
 */
package app.cyrotix.capture

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.cyrotix.capture.capture.CaptureDriveMode
import app.cyrotix.capture.projects.Project

/** Obrir càmera en mode solapament. */
internal class OpenCameraAction(
    private val item: Project,
    private val activePass: MutableIntState,
    private val projectId: MutableState<String?>,
    private val fullScreenCameraMode: MutableState<CaptureDriveMode?>,
) : () -> Unit {
    override operator fun invoke() {
        // The active pass is set to 1 on every call, whatever its previous value.
        activePass.intValue = 1
        projectId.value = item.id
        fullScreenCameraMode.value = CaptureDriveMode.AUTO_OVERLAP
    }
}
