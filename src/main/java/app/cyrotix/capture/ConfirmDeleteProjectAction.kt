/*
 * Invoking this callback stores its project as the delete candidate in the shared state; the class
 * itself only sets the candidate.
 */
package app.cyrotix.capture

import androidx.compose.runtime.MutableState
import app.cyrotix.capture.projects.Project

/** Confirmar esborrat — omple el candidat. */
internal class ConfirmDeleteProjectAction(
    private val item: Project,
    private val deleteCandidate: MutableState<Project?>,
) : () -> Unit {
    override operator fun invoke() {
        deleteCandidate.value = item
    }
}
