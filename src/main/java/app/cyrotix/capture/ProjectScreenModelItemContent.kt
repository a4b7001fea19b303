/*
 * Renders one entry of a lazy model list: it looks up the model by index and hands ModelItemCard
 * ready-made callbacks for select, upload and delete.
 */
package app.cyrotix.capture

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.cyrotix.capture.projects.Model

@Composable
internal fun LazyItemScope.ProjectScreenModelItemContent(
    items: List<Model>,
    app: CaptureApp,
    busy: Boolean,
    setModel: (Model) -> Unit,
    freeUploadModel: MutableState<Model?>,
    deleteModelCandidate: MutableState<Model?>,
    index: Int
) {
    val model = items[index]
    // Keyed on both inputs, so recomposition reuses the same lambda until either one changes.
    val selectModel = remember(setModel, model) { { setModel(model) } }
    // Uploading is only offered when a cloud backend is configured.
    val freeUploadAction = if (app.cloud != null) {
        remember(model) { FreeUploadModelSetter(model, freeUploadModel) }
    } else {
        null
    }
    // Only records the candidate in shared state; nothing is deleted here.
    val deleteAction = remember(model) { DeleteModelCandidateSetter(model, deleteModelCandidate) }
    ModelItemCard(
        app,
        model,
        busy,
        selectModel,
        freeUploadAction,
        deleteAction
    )
}
