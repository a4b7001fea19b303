/*
 * Shows an open project either as a model viewer pane or as five tabbed sections, with dialogs for
 * free upload and model deletion. ProjectScreenHost collects the transfer banner and the project's
 * media, finds the highest pass in use, owns the selected model id and handles system back, then
 * calls ProjectScreen with the current composer. ProjectScreen opens a restart group by hand and
 * keeps the tab and dialog targets in a ProjectScreenState cached in that group. It composes the
 * dialogs and one of the two views inside replace groups, then ends the group with the restart
 * lambda for the branch it took. The sections cover capture passes and imports, review, details
 * and location, the model list and import, and processing.
 */
package app.cyrotix.capture

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.SdCard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.capture.CaptureDriveMode
import app.cyrotix.capture.cloud_processing.CloudPanel
import app.cyrotix.capture.cloud_processing.FreeUploadDialog
import app.cyrotix.capture.local_training.LocalProcessingPanel
import app.cyrotix.capture.local_training.MosaicOptionChip
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.quality.ReviewCaptures
import app.cyrotix.capture.ui.MosaicCard
import app.cyrotix.capture.ui.MosaicColors
import app.cyrotix.capture.ui.MosaicSectionTitle
import app.cyrotix.capture.viewer.ModelViewer
import java.io.File
import java.util.Locale

/**
 * The open project: CaptureRoot's entry. It keeps the model open in the viewer and hands the
 * project screen its arguments and the composer.
 */
@Composable
fun ProjectScreenHost(
    app: CaptureApp,
    state: CaptureState,
    project: Project,
    session: Session?,
    busy: Boolean,
    activePass: MutableIntState,
    onOpenCamera: (CaptureDriveMode) -> Unit,
    onBack: () -> Unit,
) {
    // The banner is collected here and passed down, so CaptureSection can show a progress bar
    // while a transfer runs.
    val banner by state.transferBanner.collectAsState()
    // The media flow is remembered per project id, so opening another project starts a new query.
    val media by remember(project.id) { app.database.projects().media(project.id) }.collectAsState(emptyList())
    // The value is keyed on project.id, so opening another project starts with no model selected.
    val selectedModelId = rememberSaveable(project.id) { mutableStateOf<String?>(null) }
    // System back closes the viewer first, then the project.
    BackHandler { if (selectedModelId.value != null) selectedModelId.value = null else onBack() }
    // lastPass is the highest non-null pass among the media; for example, passes 1, null and 3
    // give 3, and no media gives null. The composer comes from currentComposer and both masks are
    // 0. ProjectScreen only forwards the masks into its restart lambdas.
    ProjectScreen(
        app, state, project, session, busy, banner,
        activePass.intValue, { activePass.intValue = it }, media.mapNotNull { it.pass }.maxOrNull(),
        onBack, onOpenCamera, selectedModelId.value, { selectedModelId.value = it },
        currentComposer, 0, 0,
    )
}

/** What the project screen keeps in its own group: the section shown and the model dialogs. */
private class ProjectScreenState {
    /**
     * This is an index into SECTIONS; 0 makes the capture section the first one shown.
     */
    val tab = mutableIntStateOf(0)
    /**
     * A non-null model here shows the free-upload dialog for that model, and setting it back to
     * null closes the dialog.
     */
    val freeUploadModel = mutableStateOf<Model?>(null)
    /**
     * A non-null model here shows the delete confirmation for it, and null hides it.
     */
    val deleteModelCandidate = mutableStateOf<Model?>(null)
}

/**
 * The project screen, in the compiled form its restart scopes need: it composes through the given
 * composer, and its scope re-enters through the restart lambdas, which carry these arguments
 * (ProjectViewerRestart while a model is open in the viewer, ProjectSectionsRestart for the sections).
 * [banner] is the running transfer, [lastPass] the highest pass holding captures (null: none yet).
 */
internal fun ProjectScreen(
    app: CaptureApp,
    state: CaptureState,
    project: Project,
    session: Session?,
    busy: Boolean,
    banner: String?,
    activePass: Int,
    onPassChange: (Int) -> Unit,
    lastPass: Int?,
    onBack: () -> Unit,
    onOpenCamera: (CaptureDriveMode) -> Unit,
    selectedModelId: String?,
    onSelectModel: (String?) -> Unit,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    // Every return path must close this group with endRestartGroup. Both the viewer branch and the
    // sections branch do, and each registers its own restart lambda.
    val c = composer.startRestartGroup(-1_284_019_563)
    // Held in this group's slots, so they outlive switching between the viewer and the sections.
    val screen = c.cache(false) { ProjectScreenState() }
    // Each optional dialog sits in its own replace group, so showing or hiding one does not shift
    // the slots of the groups after it.
    c.startReplaceGroup(1_094_001)
    // The dialog host gets this group's composer directly and a changed mask of 0. Its dismiss
    // callback clears the field, which closes the dialog.
    screen.freeUploadModel.value?.let { model ->
        FreeUploadDialogHost(app, state, project, model, session, busy, { screen.freeUploadModel.value = null }, c, 0)
    }
    c.endReplaceGroup()
    c.startReplaceGroup(1_094_002)
    // The delete dialog runs through compose with this composer, and it clears its candidate on
    // dismiss or confirm.
    screen.deleteModelCandidate.value?.let { victim ->
        compose(c) { DeleteModelDialog(app, state, busy, victim, screen.deleteModelCandidate) }
    }
    c.endReplaceGroup()
    // With a model selected, only the viewer pane is composed. The tab and dialog state live in
    // screen, outside both branches, so returning from the viewer shows the same tab.
    if (selectedModelId != null) {
        c.startReplaceGroup(1_094_003)
        compose(c) { ProjectModelPane(app, state, project, selectedModelId, onSelectModel, screen.freeUploadModel) }
        c.endReplaceGroup()
        // endRestartGroup returns null when the group needs no restart scope, and updateScope is
        // then skipped. Otherwise, recomposing this scope calls ProjectViewerRestart with the same
        // arguments.
        c.endRestartGroup()?.updateScope(
            ProjectViewerRestart(
                app, state, project, session, busy, banner, activePass, onPassChange, lastPass, onBack,
                onOpenCamera, selectedModelId, onSelectModel, changed, default,
            ).asScope(),
        )
        // Returning here keeps the sections out of composition while the viewer is open.
        return
    }
    c.startReplaceGroup(1_094_004)
    // The tab is read inside this restart group, so a tab change recomposes this scope, which
    // re-enters through ProjectSectionsRestart.
    val tab = screen.tab.intValue
    compose(c) {
        ProjectSections(
            app, state, project, session, busy, banner, activePass, onPassChange, lastPass, onBack, onOpenCamera,
            onSelectModel, tab, { screen.tab.intValue = it }, screen.freeUploadModel, screen.deleteModelCandidate,
        )
    }
    c.endReplaceGroup()
    // The sections branch registers ProjectSectionsRestart, which carries the same arguments as
    // the viewer branch.
    c.endRestartGroup()?.updateScope(
        ProjectSectionsRestart(
            app, state, project, session, busy, banner, activePass, onPassChange, lastPass, onBack,
            onOpenCamera, selectedModelId, onSelectModel, changed, default,
        ).asScope(),
    )
}

/**
 * The free-upload dialog, composed through the given composer; its scope re-enters through
 * SignInNoticeRestart when no one is signed in (a notice instead) and FreeUploadDialogRestart for the dialog.
 */
internal fun FreeUploadDialogHost(
    app: CaptureApp,
    state: CaptureState,
    project: Project,
    model: Model,
    session: Session?,
    busy: Boolean,
    onDismiss: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // This group uses its own key, separate from ProjectScreen's, and it too must be ended on both
    // paths.
    val c = composer.startRestartGroup(-1_284_019_564)
    // With no session, a sign-in notice shows instead, so FreeUploadDialog is reached only with a
    // non-null session.
    if (session == null) {
        compose(c) {
            AlertDialog(
                onDismissRequest = onDismiss,
                title = { Text("Cal iniciar la sessió") },
                text = { Text("Inicia la sessió al núvol des de la pantalla d’inici per pujar models.") },
                confirmButton = { TextButton(onClick = onDismiss) { Text("D’acord") } },
            )
        }
        // The notice branch registers SignInNoticeRestart. On restart the host checks session
        // again and picks between the notice and the dialog.
        c.endRestartGroup()?.updateScope(
            SignInNoticeRestart(app, state, project, model, session, busy, onDismiss, changed).asScope(),
        )
        return
    }
    compose(c) { FreeUploadDialog(app, state, project, model, session, busy, onDismiss) }
    c.endRestartGroup()?.updateScope(
        FreeUploadDialogRestart(app, state, project, model, session, busy, onDismiss, changed).asScope(),
    )
}

/** A composable lambda compiles to a function of (Composer, changed): run it with [composer]. */
@Suppress("UNCHECKED_CAST")
private fun compose(composer: Composer, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit)(composer, 0)
}

/** The restart lambdas are plain (Any?, Any?) functions; a restart scope calls them with (Composer, Int). */
@Suppress("UNCHECKED_CAST")
private fun Function2<Any?, Any?, Any?>.asScope() = this as (Composer, Int) -> Unit

/**
 * A label's index is its tab number. The when below maps 0 to 3 to named sections and sends any
 * other index, here 4, to processing, so a new entry needs its own branch.
 */
private val SECTIONS = listOf("Captura", "Revisió", "Detalls", "Models", "Processament")

@Composable
private fun ProjectSections(
    app: CaptureApp,
    state: CaptureState,
    project: Project,
    session: Session?,
    busy: Boolean,
    banner: String?,
    activePass: Int,
    onPassChange: (Int) -> Unit,
    lastPass: Int?,
    onBack: () -> Unit,
    onOpenCamera: (CaptureDriveMode) -> Unit,
    onSelectModel: (String?) -> Unit,
    tab: Int,
    onTab: (Int) -> Unit,
    freeUploadModel: MutableState<Model?>,
    deleteModelCandidate: MutableState<Model?>,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Torna als projectes", tint = MosaicColors.textPrimary)
            }
            Column(Modifier.weight(1f)) {
                Text(project.title, color = MosaicColors.textPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("${project.scene.label} · passada $activePass", color = MosaicColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is selected when its index equals tab; tapping one passes its index to onTab,
            // which writes the cached tab state.
            SECTIONS.forEachIndexed { index, label -> MosaicOptionChip(label, tab == index) { onTab(index) } }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                0 -> CaptureSection(app, state, project, busy, banner, activePass, onPassChange, lastPass, onOpenCamera)
                1 -> {
                    // The review tab collects the project's media itself, remembered per project
                    // id, instead of using the host's list.
                    val media by remember(project.id) { app.database.projects().media(project.id) }.collectAsState(emptyList())
                    ReviewCaptures(app, state, project, media, busy)
                }
                2 -> DetailsSection(app, state, project, busy)
                3 -> ModelsSection(app, state, project, busy, onSelectModel, freeUploadModel, deleteModelCandidate)
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    LocalProcessingPanel(app, state, project, busy)
                    // The cloud panel needs both a signed-in session and a configured cloud, while
                    // the local panel always shows.
                    if (session != null && app.cloud != null) CloudPanel(app, state, project, session, busy)
                }
            }
        }
    }
}

/** Passes with the scene's guide, the camera, and the gallery and folder / drone SD imports. */
@Composable
private fun CaptureSection(
    app: CaptureApp,
    state: CaptureState,
    project: Project,
    busy: Boolean,
    banner: String?,
    activePass: Int,
    onPassChange: (Int) -> Unit,
    lastPass: Int?,
    onOpenCamera: (CaptureDriveMode) -> Unit,
) {
    // An empty pick is ignored; otherwise the picked URIs are imported into the active pass
    // through state.run.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) state.run(app) { importGalleryUris(uris, state, app, project, activePass) }
    }
    // A cancelled folder pick gives null and is ignored.
    val folder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) state.run(app) { importFolderFromSd(app, project, uri, activePass, state) }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MosaicSectionTitle("Passades", "Les fotos, els vídeos i les importacions es desen a la passada activa.")
        // The chips run from 1 to one more than the larger of lastPass (1 when null) and
        // activePass. With no media and pass 1 they are 1 and 2. With lastPass 3 and pass 2 they
        // run 1 to 4, and choosing 4 grows the row to 5.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One pass beyond the last one in use, to start a new pass.
            for (pass in 1..maxOf(lastPass ?: 1, activePass) + 1) {
                MosaicOptionChip("Passada $pass", pass == activePass) { onPassChange(pass) }
            }
        }
        MosaicCard(Modifier.fillMaxWidth()) {
            Text("Guia · ${project.scene.label}", color = MosaicColors.textPrimary, style = MaterialTheme.typography.titleSmall)
            // The highlighted guide step follows the pass and is clamped to the last step. With
            // three steps, pass 1 lights step 1 and pass 5 lights step 3.
            val current = (activePass - 1).coerceAtMost(project.scene.steps.lastIndex)
            project.scene.steps.forEachIndexed { index, step ->
                Text(
                    "${index + 1}. $step",
                    color = if (index == current) MosaicColors.lime else MosaicColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
        // From here the camera always opens in AUTO_OVERLAP mode; the host turns that mode into
        // the full-screen camera.
        Button(
            onClick = { onOpenCamera(CaptureDriveMode.AUTO_OVERLAP) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MosaicColors.lime, contentColor = MosaicColors.onLime),
        ) {
            Icon(Icons.Default.AddAPhoto, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Obre la càmera")
        }
        MosaicSectionTitle("Importa", "Fotos i vídeos de la galeria, o una carpeta / targeta SD de dron (GPS EXIF).")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The gallery picker accepts both images and videos in one multi-select.
            OutlinedButton(onClick = { gallery.launch(arrayOf("image/*", "video/*")) }, enabled = !busy, modifier = Modifier.weight(1f)) {
                Icon(Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Galeria")
            }
            // The folder picker is launched with no starting location.
            OutlinedButton(onClick = { folder.launch(null) }, enabled = !busy, modifier = Modifier.weight(1f)) {
                Icon(Icons.Default.SdCard, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Carpeta / SD dron")
            }
        }
        // An indeterminate progress bar shows while a transfer banner is present.
        if (banner != null) LinearProgressIndicator(Modifier.fillMaxWidth(), color = MosaicColors.lime)
    }
}

/**
 * Each pair is a stored mode key and its label; a project whose locationMode matches no key shows
 * no chip selected.
 */
private val LOCATION_MODES = listOf("LOCAL" to "GPS del mòbil", "RTK" to "GNSS RTK extern", "EXIF" to "GPS EXIF de les fotos")

/** The project's description and location: a mode and the device's position, or none. */
@Composable
private fun DetailsSection(app: CaptureApp, state: CaptureState, project: Project, busy: Boolean) {
    val context = LocalContext.current
    // The description stays a MutableState because ProjectDetailsSave receives the holder, not the
    // text.
    val description = rememberSaveable(project.id) { mutableStateOf(project.description) }
    var mode by rememberSaveable(project.id) { mutableStateOf(project.locationMode) }
    // The position is rebuilt from the project's stored fields only when both latitude and
    // longitude are present, with time 0 when none was saved. Because this is plain remember, a
    // device fix that has not been saved is lost when the activity is recreated.
    var position by remember(project.id) {
        mutableStateOf(
            if (project.latitude == null || project.longitude == null) null
            else Location("project").apply {
                latitude = project.latitude
                longitude = project.longitude
                project.horizontalAccuracy?.let { accuracy = it }
                time = project.locationTime ?: 0L
            },
        )
    }
    // This takes the newest last-known position. When there is none, the position becomes null and
    // the user gets a message.
    val readPosition = {
        position = lastKnownLocation(context)
        if (position == null) state.message.value = "El dispositiu no té cap posició coneguda."
    }
    // A refused permission does nothing, and a granted one reads the position straight away.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) readPosition()
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OutlinedTextField(
            description.value,
            { description.value = it },
            label = { Text("Descripció") },
            minLines = 3,
            modifier = Modifier.fillMaxWidth(),
        )
        MosaicSectionTitle("Ubicació", "D’on surt la posició del projecte.")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            LOCATION_MODES.forEach { (key, label) -> MosaicOptionChip(label, mode == key) { mode = key } }
        }
        Text(
            position?.let {
                // The position uses six decimals under Locale.US, plus the accuracy rounded to
                // whole metres when it has one. For example, 12.5, -3.25 with accuracy 4.6 shows
                // as 12.500000, -3.250000 ±5 m.
                String.format(Locale.US, "%.6f, %.6f", it.latitude, it.longitude) +
                    (if (it.hasAccuracy()) String.format(Locale.US, " ±%.0f m", it.accuracy) else "")
            } ?: "Sense posició",
            color = MosaicColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The permission is requested only when it is not already granted; on success the
            // launcher then reads the position.
            OutlinedButton(onClick = {
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                if (granted) readPosition() else permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }) { Text("Posició del dispositiu") }
            // This clears the position on screen only; the project keeps its stored location until
            // the details are saved.
            TextButton(onClick = { position = null }) { Text("Sense posició") }
        }
        // The fix is taken at the moment of the click and passed field by field. Accuracy is
        // passed only when the fix has one, and with no fix every location value is null.
        Button(
            enabled = !busy,
            onClick = {
                val fix = position
                state.run(app) {
                    ProjectDetailsSave(
                        app, project, mode, fix?.latitude, fix?.longitude,
                        fix?.takeIf { it.hasAccuracy() }?.accuracy, fix?.time, description,
                    )()
                    // The confirmation is set after ProjectDetailsSave has run, inside the same
                    // state.run block.
                    state.message.value = "Detalls del projecte desats."
                }
            },
        ) { Text("Desa els detalls") }
    }
}

/** The newest last-known position among the enabled providers, or null. */
private fun lastKnownLocation(context: Context): Location? {
    // Without a LocationManager the result is null. Only enabled providers are asked, a provider
    // whose lookup throws is skipped, and the fix with the largest time wins.
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    return manager.getProviders(true)
        .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }
}

/** The project's models, the model import, and the list's selection, upload and delete actions. */
@Composable
private fun ModelsSection(
    app: CaptureApp,
    state: CaptureState,
    project: Project,
    busy: Boolean,
    onSelectModel: (String?) -> Unit,
    freeUploadModel: MutableState<Model?>,
    deleteModelCandidate: MutableState<Model?>,
) {
    // This lists all the project's models with owner null, remembered per project id; the list
    // starts empty until the first rows arrive.
    val models by remember(project.id) { app.database.projects().models(project.id, owner = null) }.collectAsState(emptyList())
    // A cancelled pick is ignored; a picked file is imported with importModelAsset, and a message
    // then confirms it.
    val importModel = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) state.run(app) {
            importModelAsset(app, project, uri)
            state.message.value = "Model importat al projecte."
        }
    }
    // The select callback is remembered per onSelectModel, so the list items get the same instance
    // across recompositions.
    val setModel: (Model) -> Unit = remember(onSelectModel) { { ProjectScreenSelectModel(onSelectModel, it)() } }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The heading shows the size of the current list, which is 0 until the first rows arrive.
        item { MosaicSectionTitle("Models 3D", "${models.size} models. Toca’n un per obrir-lo al visor.") }
        item { with(ProjectScreenImportButton(busy, importModel)) { invoke() } }
        // Rows are keyed by model id, so a row keeps its state when models are added or removed
        // around it.
        @Suppress("UNCHECKED_CAST")
        items(
            count = models.size,
            key = ItemKeyAt({ (it as Model).id }, models) as (Int) -> Any,
            contentType = ItemContentTypeAt(ItemsDefault, models),
        ) { index ->
            ProjectScreenModelItemContent(models, app, busy, setModel, freeUploadModel, deleteModelCandidate, index)
        }
    }
}

@Composable
private fun DeleteModelDialog(
    app: CaptureApp,
    state: CaptureState,
    busy: Boolean,
    victim: Model,
    deleteModelCandidate: MutableState<Model?>,
) {
    // Confirm clears the candidate first, which closes the dialog, and then deletes the model
    // through state.run; confirm is disabled while busy.
    AlertDialog(
        onDismissRequest = { deleteModelCandidate.value = null },
        title = { Text("Vols eliminar el model?") },
        text = { Text("S’esborrarà «${victim.name}» i el seu fitxer. No es pot desfer.") },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    deleteModelCandidate.value = null
                    state.run(app) { deleteVictimModel(app, victim, state) }
                },
            ) { Text("Elimina") }
        },
        dismissButton = { TextButton(onClick = { deleteModelCandidate.value = null }) { Text("Cancel·la") } },
    )
}

/** The model open in the viewer, with its export (a document picker), share and upload. */
@Composable
private fun ProjectModelPane(
    app: CaptureApp,
    state: CaptureState,
    project: Project,
    modelId: String,
    onSelectModel: (String?) -> Unit,
    freeUploadModel: MutableState<Model?>,
) {
    // The initial value is null rather than empty, so a list that has not loaded yet can be told
    // apart from one that lacks the model.
    val models by remember(project.id) { app.database.projects().models(project.id, owner = null) }
        .collectAsState<List<Model>, List<Model>?>(null)
    val model = models?.firstOrNull { it.id == modelId }
    // A model deleted meanwhile closes the viewer.
    if (models != null && model == null) LaunchedEffect(modelId) { onSelectModel(null) }
    // Nothing is drawn while the list is loading or the model is missing, so everything below can
    // rely on a non-null model.
    if (model == null) return
    val context = LocalContext.current
    // The export picker suggests name.extension as the file name; cancelling gives null and does
    // nothing.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) state.run(app) { exportModelFile(app, uri, state, model) }
    }
    // File and preview are resolved once per model id, and the preview is null unless its file
    // exists.
    val file = remember(model.id) { app.storage.file(model) }
    val preview = remember(model.id) { app.storage.previewFile(model).takeIf { it.isFile } }
    Box(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Upload is offered only when app.cloud is set, through FreeUploadModelSetter with the
        // freeUploadModel holder; close clears the selection.
        ModelViewer(
            model = model,
            file = file,
            preview = preview,
            onUpload = if (app.cloud != null) FreeUploadModelSetter(model, freeUploadModel) else null,
            export = { export.launch("${model.name}.${model.extension}") },
            share = { shareModel(context, model, file) },
            close = { onSelectModel(null) },
        )
    }
}

/** Sends the model file to another app through the app's FileProvider (files/models/). */
private fun shareModel(context: Context, model: Model, file: File) {
    // The authority is the package name plus .files, and FileProvider resolves it against the
    // provider declared under that authority.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    // The MIME type is chosen by extension, ignoring case: glb, tif and tiff get their own types,
    // and anything else is sent as octet-stream.
    val type = when (model.extension.lowercase(Locale.ROOT)) {
        "glb" -> "model/gltf-binary"
        "tif", "tiff" -> "image/tiff"
        else -> "application/octet-stream"
    }
    // The read-grant flag lets the receiving app open the content URI.
    val send = Intent(Intent.ACTION_SEND)
        .setType(type)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TITLE, model.name)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The share always goes through a chooser, so the user picks the target app.
    context.startActivity(Intent.createChooser(send, "Comparteix el model"))
}
