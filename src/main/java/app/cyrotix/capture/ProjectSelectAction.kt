/*
 * A no-argument callback that opens its project at pass 1 by writing the shared pass and project
 * id.
 */
package app.cyrotix.capture

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.cyrotix.capture.projects.Project

/** Obre el projecte amb la passada activa 1. */
internal class ProjectSelectAction(
    private val item: Project,
    private val activePass: MutableIntState,
    private val projectId: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        // The pass is written before the id, and the camera mode is left unchanged.
        activePass.intValue = 1
        projectId.value = item.id
    }
}
