/*
 * Shows a dialog that chooses where one local model goes in the cloud, then leaves the upload to
 * the button built by FreeUploadToCloudDialogButton. For each session value it fetches the
 * account's projects and mosaics once and shows a loading line until they arrive. Both choices
 * start at null and are given to the button as state holders, not as values.
 */
package app.cyrotix.capture.cloud_processing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.FetchProjectsAndMosaics
import app.cyrotix.capture.FreeUploadToCloudDialogButton
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.local_training.MosaicOptionChip
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.ui.MosaicColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/** Free upload of one model: the cloud project and mosaic it goes to, then the upload itself. */
@Composable
fun FreeUploadDialog(
    app: CaptureApp,
    state: CaptureState,
    project: Project,
    model: Model,
    session: Session,
    busy: Boolean,
    onDismiss: () -> Unit,
) {
    // With no cloud client nothing is drawn, and onDismiss is not called.
    val api = app.cloud ?: return
    // A pair of cloud projects (first) and mosaics (second), or null while loading. It is keyed on
    // the session, like both targets.
    val lists = remember(session) { mutableStateOf<Pair<List<CloudProject>, List<CloudProject>>?>(null) }
    // Null targets: the server makes a project named after the local one, and no mosaic is linked.
    val targetProject = remember(session) { mutableStateOf<CloudProject?>(null) }
    // A null value is shown as the "Cap mosaic" chip.
    val targetMosaic = remember(session) { mutableStateOf<CloudProject?>(null) }
    // coroutineScope gives FetchProjectsAndMosaics a scope and returns only after every child it
    // launches has finished. The result is then written on Dispatchers.Main.
    LaunchedEffect(session) {
        state.run(app, show = false) {
            val fetched = coroutineScope { FetchProjectsAndMosaics(api, session).invoke(this) }
            withContext(Dispatchers.Main) { lists.value = fetched }
        }
    }
    // The confirm button is composed even while the lists load. At that point both targets are
    // still null, meaning a new project and no mosaic.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Puja «${model.name}» a MyEarth") },
        text = {
            val loaded = lists.value
            if (loaded == null) {
                Text("Carregant projectes i mosaics…", color = MosaicColors.textSecondary)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Projecte", color = MosaicColors.textSecondary, style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Choosing "Projecte nou" sets the target back to null. The project chips
                        // compare by CloudProject equality, meaning both id and name.
                        MosaicOptionChip("Projecte nou", targetProject.value == null) { targetProject.value = null }
                        loaded.first.forEach { MosaicOptionChip(it.name, targetProject.value == it) { targetProject.value = it } }
                    }
                    Text("Mosaic", color = MosaicColors.textSecondary, style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        MosaicOptionChip("Cap mosaic", targetMosaic.value == null) { targetMosaic.value = null }
                        loaded.second.forEach { MosaicOptionChip(it.name, targetMosaic.value == it) { targetMosaic.value = it } }
                    }
                }
            }
        },
        confirmButton = {
            FreeUploadToCloudDialogButton(busy, onDismiss, state, app, model, project, api, session, targetProject, targetMosaic)()
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel·la") } },
    )
}
