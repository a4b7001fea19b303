/*
 * Invoking this callback stores its captured row as the deletion candidate in the shared state.
 */
package app.cyrotix.capture

import androidx.compose.runtime.MutableState
import app.cyrotix.capture.projects.Model

internal class DeleteModelCandidateSetter(
    private val row: Model,
    private val deleteModelCandidateState: MutableState<Model?>,
) : () -> Unit {
    override fun invoke() {
        deleteModelCandidateState.value = row
    }
}
