/*
 * Builds the on-device processing card for one project and wires its buttons to photogrammetry and
 * Gaussian-splat runs. Device readiness and Brush availability are read again whenever busy
 * changes, while the native engine text is read once. Option chips write saveable state. Each
 * start button reads that state, starts through state.run and increments poll. That counter
 * restarts an effect which reads the latest photogrammetry status and Brush run on Dispatchers.IO
 * every 1.5 s until nothing is active. The ZIP picker passes its URI to a callback built from the
 * Brush runs and the Gaussian settings, and it also increments poll.
 */
package app.cyrotix.capture.local_training

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.photogrammetry.GaussianLocalOptions
import app.cyrotix.capture.photogrammetry.NativePhotogrammetry
import app.cyrotix.capture.photogrammetry.PhotogrammetryOptions
import app.cyrotix.capture.photogrammetry.PhotogrammetryQuality
import app.cyrotix.capture.photogrammetry.PhotogrammetryRunStatus
import app.cyrotix.capture.photogrammetry.PhotogrammetryRuns
import app.cyrotix.capture.photogrammetry.PointDensity
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.ui.MosaicCard
import app.cyrotix.capture.ui.MosaicColors
import app.cyrotix.capture.ui.MosaicMetricPill
import app.cyrotix.capture.ui.MosaicSectionTitle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The picked COLMAP / Nerfstudio ZIP is copied and trained with the Gaussian settings current at
 * this moment. A dismissed picker (null) starts nothing.
 */
internal fun localTrainingPanelUriPicked(
    state: CaptureState,
    app: CaptureApp,
    runs: LocalRuns,
    project: Project,
    gsIterations: MutableIntState,
    gsMaxSplats: MutableIntState,
    gsMaxRes: MutableIntState,
    uri: Uri?,
) {
    // The three settings are passed on as holders, not as their current numbers.
    if (uri != null) state.run(app) { ImportZipRun(runs, project, uri, gsIterations, gsMaxSplats, gsMaxRes).invoke() }
}

/** Local processing of the project screen: device readiness, photogrammetry and Gaussian splatting. */
@Composable
fun LocalProcessingPanel(app: CaptureApp, state: CaptureState, project: Project, busy: Boolean) {
    // Remembered per app, so the same instances serve the polling effect and the cancel buttons.
    val photoRuns = remember(app) { PhotogrammetryRuns(app) }
    val brushRuns = remember(app) { LocalRuns(app) }
    // Read again whenever an action starts or ends.
    val readiness = remember(busy) { inspectDevice(app) }
    // Keyed on busy like readiness, so the Vulkan message can change after each action starts or
    // ends.
    val brushReady = remember(busy) { canStartBrushVulkan(app) }
    // Read once per composition lifetime. It is null when the native engine reports unavailable,
    // which switches to the text further down.
    val engine = remember { if (NativePhotogrammetry.isAvailable()) NativePhotogrammetry.buildInfo() else null }

    // The quality is saved as its enum name and read back with valueOf. It and maxImageSize both
    // start at BALANCED.
    val qualityName = rememberSaveable { mutableStateOf(PhotogrammetryQuality.BALANCED.name) }
    val maxImageSize = rememberSaveable { mutableIntStateOf(PhotogrammetryQuality.BALANCED.featureMaxSide) }
    val density = rememberSaveable { mutableStateOf(PointDensity.MEDIUM) }
    val pointCloud = rememberSaveable { mutableStateOf(true) }
    val mesh = rememberSaveable { mutableStateOf(true) }
    val orthophoto = rememberSaveable { mutableStateOf(false) }
    val dsm = rememberSaveable { mutableStateOf(false) }
    // Keyed on the project id, so each project starts from its scene's aerial default. The other
    // options carry over between projects.
    val aerial = rememberSaveable(project.id) { mutableStateOf(project.scene.isAerialDefault) }
    val orthoGsdCm = rememberSaveable { mutableIntStateOf(0) }
    // The defaults of 100,000 splats and 960 px match chips offered below.
    val gsIterations = rememberSaveable { mutableIntStateOf(BRUSH_ITERATIONS) }
    val gsMaxSplats = rememberSaveable { mutableIntStateOf(100_000) }
    val gsMaxRes = rememberSaveable { mutableIntStateOf(960) }
    val preferVulkan = rememberSaveable { mutableStateOf(true) }

    // These reset to null when the project changes, until the effect reads them again.
    val photoStatus = remember(project.id) { mutableStateOf<PhotogrammetryRunStatus?>(null) }
    val brushRun = remember(project.id) { mutableStateOf<LocalRun?>(null) }
    // Bumped by every start, so the statuses are read again even when the start ends before a frame.
    val poll = remember { mutableIntStateOf(0) }
    // Reads both latest statuses, and keeps polling while either run is active or a start is underway.
    LaunchedEffect(project.id, poll.intValue) {
        // After each read, the loop stops if neither run is active and no action is underway.
        // Otherwise it waits 1500 ms. A later increment of poll cancels the effect and starts it
        // again.
        while (true) {
            // Both reads, and the state assignments, happen inside a single IO block.
            withContext(Dispatchers.IO) {
                photoStatus.value = LatestPhotogrammetryStatus(photoRuns, project).invoke(this)
                brushRun.value = LatestBrushRun(brushRuns, project).invoke(this)
            }
            // state.activeAction keeps the loop going while a start action is still running,
            // before its run shows up as active.
            if (photoStatus.value?.active != true && brushRun.value?.active != true && !state.activeAction.value) break
            delay(1500)
        }
    }
    // Rebuilt on every composition from the current holders.
    val zipPicked = LocalTrainingPanelUriCallback(state, app, brushRuns, project, gsIterations, gsMaxSplats, gsMaxRes)
    // poll is incremented after the callback even when the picker was dismissed. That only causes
    // one extra status read.
    val zipPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        zipPicked(uri)
        poll.intValue++
    }
    // Derived on every composition from the polled values. They gate the start and import buttons.
    val photoActive = photoStatus.value?.active == true
    val brushActive = brushRun.value?.active == true

    MosaicCard(Modifier.fillMaxWidth()) {
        MosaicSectionTitle("Processament local", "Al dispositiu, sense connexió i sense cost")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // An empty ABI shows a dash. Memory and storage are shifted right by 20 to give MiB,
            // so 3,221,225,472 bytes shows 3072 MiB.
            MosaicMetricPill("ABI", readiness.abi.ifEmpty { "—" }, MosaicColors.textPrimary)
            MosaicMetricPill("Vulkan", if (readiness.vulkanReported) "Sí" else "No", MosaicColors.textPrimary)
            MosaicMetricPill("RAM lliure", "${readiness.availableMemory shr 20} MiB", MosaicColors.textPrimary)
            MosaicMetricPill("Espai lliure", "${readiness.availableStorage shr 20} MiB", MosaicColors.textPrimary)
            // A null battery or thermal reading shows a dash.
            MosaicMetricPill("Bateria", readiness.battery?.let { "$it %" } ?: "—", MosaicColors.textPrimary)
            MosaicMetricPill("Estat tèrmic", readiness.thermal?.toString() ?: "—", MosaicColors.textPrimary)
        }
        Text(
            if (brushReady) "GPU Vulkan (Brush) disponible per entrenar." else "GPU Vulkan (Brush) no disponible ara: s’usarà el motor natiu.",
            color = if (brushReady) MosaicColors.emerald else MosaicColors.amber,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            engine?.let { "Motor natiu: $it" } ?: "El motor natiu de fotogrametria no està disponible.",
            color = MosaicColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )

        MosaicSectionTitle("Fotogrametria", "Núvol de punts, malla, ortofoto i MDS de les fotos seleccionades")
        Text("Qualitat", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // QualityChips receives the current quality together with the quality and maxImageSize
            // holders.
            QualityChips(PhotogrammetryQuality.valueOf(qualityName.value), qualityName, maxImageSize).invoke(this)
        }
        Text("Densitat de punts", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (entry in PointDensity.entries) MosaicOptionChip(entry.label, density.value == entry) { density.value = entry }
        }
        Text("Productes", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            MosaicOptionChip("Núvol de punts", pointCloud.value) { pointCloud.value = !pointCloud.value }
            MosaicOptionChip("Malla 3D", mesh.value) { mesh.value = !mesh.value }
            MosaicOptionChip("Ortofoto", orthophoto.value) { orthophoto.value = !orthophoto.value }
            MosaicOptionChip("MDS", dsm.value) { dsm.value = !dsm.value }
            MosaicOptionChip("Escena aèria", aerial.value) { aerial.value = !aerial.value }
        }
        // The GSD chips show only while the orthophoto is on. orthoGsdCm keeps its value while
        // hidden and is still sent.
        if (orthophoto.value) {
            Text("GSD de l’ortofoto", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { OrthoGsdChips(orthoGsdCm).invoke(this) }
        }
        // Options are read from state at click time. poll is incremented right after state.run is
        // called, and the button is disabled while a photogrammetry run is active.
        Button(
            onClick = {
                val options = PhotogrammetryOptions(
                    exportPointCloud = pointCloud.value, exportMesh = mesh.value, exportOrthophoto = orthophoto.value,
                    exportDsm = dsm.value, aerialScene = aerial.value, quality = PhotogrammetryQuality.valueOf(qualityName.value),
                    maxImageSize = maxImageSize.intValue, pointDensity = density.value, orthophotoGsdCm = orthoGsdCm.intValue,
                )
                state.run(app) { PhotogrammetryStart(photoRuns, project, options).invoke() }
                poll.intValue++
            },
            enabled = !busy && !photoActive,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Inicia la fotogrametria local") }
        // The stored percent is divided by 100 for the bar. For example, 65 becomes 0.65.
        photoStatus.value?.let { status ->
            RunStatus(status.stage, status.percent / 100f, status.active) { photoRuns.cancel(project.id, status.id) }
        }

        MosaicSectionTitle("Gaussian Splatting", "Des de les captures o d’un conjunt COLMAP / Nerfstudio")
        Text("Iteracions", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (value in listOf(500, 1500, 3000, 6000)) MosaicOptionChip("$value", gsIterations.intValue == value) { gsIterations.intValue = value }
        }
        Text("Màxim de splats", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (value in listOf(50_000, 100_000, 250_000, 500_000)) {
                // Labels divide by 1000, so 250_000 shows as "250k".
                MosaicOptionChip("${value / 1000}k", gsMaxSplats.intValue == value) { gsMaxSplats.intValue = value }
            }
        }
        Text("Resolució màxima", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (value in listOf(640, 960, 1280, 1600)) MosaicOptionChip("$value px", gsMaxRes.intValue == value) { gsMaxRes.intValue = value }
            MosaicOptionChip("Prefereix GPU Vulkan", preferVulkan.value) { preferVulkan.value = !preferVulkan.value }
        }
        // This start goes through photoRuns and is gated on the photogrammetry status, not on the
        // Brush run.
        Button(
            onClick = {
                val options = GaussianLocalOptions(gsIterations.intValue, gsMaxSplats.intValue, gsMaxRes.intValue, preferVulkan.value)
                state.run(app) { LocalGaussianStart(photoRuns, project, options).invoke() }
                poll.intValue++
            },
            enabled = !busy && !photoActive,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Genera Gaussian Splat de les captures") }
        // The ZIP import is gated on brushActive. The MIME list includes generic binary files so
        // that ZIPs reported without a zip type can be picked.
        OutlinedButton(
            onClick = { zipPicker.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream")) },
            enabled = !busy && !brushActive,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Importa un ZIP COLMAP / Nerfstudio") }
        // Progress is iteration divided by totalIterations, clamped to at least 1, so 750 of 1500
        // gives 0.5. The counter in the text shows only while the run is active.
        brushRun.value?.let { run ->
            val text = if (run.active) "${run.stage} (${run.iteration}/${run.totalIterations})" else run.stage
            RunStatus(text, run.iteration.toFloat() / run.totalIterations.coerceAtLeast(1), run.active) { brushRuns.cancel(project.id, run.id) }
        }
    }
}

@Composable
private fun RunStatus(text: String, progress: Float, active: Boolean, onCancel: () -> Unit) {
    // The bar and the cancel button show only while the run is active. Progress is clamped to 0–1
    // before it is drawn.
    Text(text, color = if (active) MosaicColors.lime else MosaicColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    if (active) {
        LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("Cancel·la") }
    }
}
