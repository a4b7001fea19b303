/*
 * Builds the app's top-level screen from the CaptureState flows and the project database. It
 * collects the state's message, transfer banner, session and busy flag, and takes the project list
 * and per-project stats from the DAO. Saveable local state holds the open project id, the active
 * pass, the full-screen camera mode and the create-dialog flag. Those values pick one of three
 * views: the camera when both a project and a mode are set, the project screen when only a project
 * is set, otherwise the home list. The create and delete dialogs are composed after the layout and
 * are driven by their own state holders.
 */
package app.cyrotix.capture

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cyrotix.capture.capture.CameraScreen
import app.cyrotix.capture.capture.CaptureDriveMode
import app.cyrotix.capture.cloud_processing.CloudAccountCard
import app.cyrotix.capture.local_training.MosaicOptionChip
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.projects.Scene
import app.cyrotix.capture.ui.MosaicColors
import java.util.UUID

/**
 * The app's root: starts the state once, shows its messages, and picks the screen: the full-screen
 * camera, the open project, or the home list of projects.
 */
@Composable
fun CaptureRoot(app: CaptureApp, state: CaptureState) {
    // The effect is keyed on state, so initialize runs once for each state instance and runs again
    // only if a different instance is passed in.
    LaunchedEffect(state) { state.initialize(app) }
    val session by state.session.collectAsState()
    val message by state.message.collectAsState()
    val transferBanner by state.transferBanner.collectAsState()
    val busy by state.activeAction.collectAsState()

    val dao = app.database.projects()
    // Remembering the flow per DAO stops recompositions from starting a new query. Until the first
    // list arrives the value is empty, so the home list is empty and no project can be resolved.
    // It stays a State rather than a delegate because ProjectsCountHeader receives the holder
    // itself.
    val projects = remember(dao) { dao.projects() }.collectAsState(emptyList())
    val stats by remember(dao) { dao.projectStats() }.collectAsState(emptyList())
    // Stats are indexed by project id for the item cards; if two rows share an id, associateBy
    // keeps the last one.
    val statsByProject = remember(stats) { stats.associateBy { it.projectId } }

    // The navigation values use rememberSaveable, so a configuration change keeps the open
    // project, the pass, the camera mode and the create-dialog flag.
    val projectId = rememberSaveable { mutableStateOf<String?>(null) }
    val activePass = rememberSaveable { mutableIntStateOf(1) }
    val fullScreenCameraMode = rememberSaveable { mutableStateOf<CaptureDriveMode?>(null) }
    val newProject = rememberSaveable { mutableStateOf(false) }
    // The Project waiting for confirmation is kept with plain remember, so a pending delete prompt
    // is dropped if the activity is recreated.
    val deleteCandidate = remember { mutableStateOf<Project?>(null) }

    // The project is looked up in the live list on every composition. If its row is gone or the
    // list has not loaded yet, this is null and the home list shows, while projectId keeps its
    // value.
    val project = projects.value.firstOrNull { it.id == projectId.value }
    val mode = fullScreenCameraMode.value

    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        // A dismissable message row sits above everything else; its close button only clears
        // state.message.
        message?.let { text ->
            Row(
                Modifier.fillMaxWidth().background(MosaicColors.cardElevated).padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text, color = MosaicColors.textPrimary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = { state.message.value = null }) {
                    Icon(Icons.Default.Close, contentDescription = "Tanca l’avís", tint = MosaicColors.textSecondary)
                }
            }
        }
        transferBanner?.let { text ->
            Column(Modifier.fillMaxWidth().background(MosaicColors.panelBg).padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(text, color = MosaicColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp), color = MosaicColors.lime)
            }
        }
        Box(Modifier.weight(1f)) {
            // A camera mode with no resolved project falls through to the home list, so both
            // values must be set for the camera to show.
            if (project != null && mode != null) {
                CameraScreen(
                    app, state, project, activePass.intValue, mode,
                    onModeChange = { fullScreenCameraMode.value = it },
                    onClose = { fullScreenCameraMode.value = null },
                )
            } else if (project != null) {
                // Leaving the project clears only projectId; activePass keeps its value for the
                // next project that is opened.
                ProjectScreenHost(
                    app, state, project, session, busy, activePass,
                    onOpenCamera = { fullScreenCameraMode.value = it },
                    onBack = { projectId.value = null },
                )
            } else {
                val items = projects.value
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Three fixed-key rows come first: the new-project header, the cloud account
                    // card and the project count. The project cards follow, one for each entry of
                    // items.
                    item(key = "hero", content = NewProjectHeader(newProject))
                    item(key = "cloud") { CloudAccountCard(app, state, session, busy) }
                    item(key = "count", content = ProjectsCountHeader(projects))
                    @Suppress("UNCHECKED_CAST")
                    items(
                        count = items.size,
                        key = CaptureRootItemKey({ it.id }, items),
                        contentType = CaptureRootItemContentType({ "project" }, items),
                        // The item class is the compiled form of a composable item lambda.
                        itemContent = CaptureRootProjectItem(
                            items, statsByProject, app, activePass, projectId, fullScreenCameraMode, deleteCandidate,
                        ) as @Composable LazyItemScope.(Int) -> Unit,
                    )
                }
            }
        }
    }

    // The dialogs are composed after the Column, so they are not part of the layout. Each one
    // shows while its flag or candidate is set and closes when that is cleared.
    if (newProject.value) CreateProjectDialog(app, state, busy, newProject)
    deleteCandidate.value?.let { victim -> DeleteProjectDialog(app, state, busy, victim, deleteCandidate) }
}

@Composable
private fun CreateProjectDialog(app: CaptureApp, state: CaptureState, busy: Boolean, open: MutableState<Boolean>) {
    // Title and scene are saveable inside the dialog, so they survive rotation. They start over
    // each time the dialog opens again, because leaving composition discards them.
    var title by rememberSaveable { mutableStateOf("") }
    var scene by rememberSaveable { mutableStateOf(Scene.DRONE_AERIAL) }
    AlertDialog(
        onDismissRequest = { open.value = false },
        title = { Text("Crea un projecte") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title, { title = it }, label = { Text("Títol") }, singleLine = true)
                Text("Escena", color = MosaicColors.textSecondary, style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (option in Scene.entries) MosaicOptionChip(option.label, scene == option) { scene = option }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    state.run(app, action = CreateProjectAction(app.database.projects(), UUID.randomUUID().toString(), title.trim(), scene))
                    open.value = false
                },
            ) { Text("Crea") }
        },
        dismissButton = { TextButton(onClick = { open.value = false }) { Text("Cancel·la") } },
    )
}

@Composable
private fun DeleteProjectDialog(
    app: CaptureApp,
    state: CaptureState,
    busy: Boolean,
    victim: Project,
    deleteCandidate: MutableState<Project?>,
) {
    // Confirm clears the candidate first, which closes the dialog, and then hands
    // DeleteProjectAction to state.run. The confirm button is disabled while busy.
    AlertDialog(
        onDismissRequest = { deleteCandidate.value = null },
        title = { Text("Vols eliminar el projecte?") },
        text = { Text("S’esborraran «${victim.title}», les seves captures i els seus models. No es pot desfer.") },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    deleteCandidate.value = null
                    state.run(app, action = DeleteProjectAction(app, victim, state))
                },
            ) { Text("Elimina") }
        },
        dismissButton = { TextButton(onClick = { deleteCandidate.value = null }) { Text("Cancel·la") } },
    )
}
