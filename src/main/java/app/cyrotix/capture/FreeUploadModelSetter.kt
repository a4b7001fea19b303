/*
 * Invoking this callback writes its captured row into the shared state, and repeated calls rewrite
 * the same row.
 */
package app.cyrotix.capture

import androidx.compose.runtime.MutableState
import app.cyrotix.capture.projects.Model

internal class FreeUploadModelSetter(
    private val row: Model,
    private val freeUploadModelState: MutableState<Model?>,
) : () -> Unit {
    override fun invoke() {
        freeUploadModelState.value = row
    }
}
