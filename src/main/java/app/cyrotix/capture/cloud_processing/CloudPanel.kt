/*
 * Takes one local project through a quoted cloud job and then shows that job's controls. For each
 * session value it loads presets, target projects and mosaics once, then preselects the first
 * preset and the first target. The quote button reads the selected photos from the database,
 * builds an options JSON and calls prepareUpload, passing it the prepared holder. Whenever that
 * holder has a Prepared, a dialog shows the quote. Confirming clears the holder, after which
 * startCloudJob stores a CloudJob row and schedules CloudWorker for it. Job rows observed from the
 * database are listed under the card with pause, resume, cancel and checkout controls.
 */
package app.cyrotix.capture.cloud_processing

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.local_training.MosaicOptionChip
import app.cyrotix.capture.projects.MediaKind
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.ui.MosaicCard
import app.cyrotix.capture.ui.MosaicColors
import app.cyrotix.capture.ui.MosaicSectionTitle
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Cloud processing of the project: preset, options and target project, a quote of the selected
 * photos to confirm, then the project's jobs with their progress and controls.
 */
@Composable
fun CloudPanel(app: CaptureApp, state: CaptureState, project: Project, session: Session, busy: Boolean) {
    // Returns before anything is composed or loaded when the app has no cloud client.
    val api = app.cloud ?: return
    // Holds presets, target projects and mosaics, or null until the first load finishes, which
    // shows the loading text. This state and the three choices below are keyed on the session, so
    // a different session starts them over.
    val data = remember(session) { mutableStateOf<Triple<List<CloudPreset>, List<CloudProject>, List<CloudProject>>?>(null) }
    val preset = remember(session) { mutableStateOf<CloudPreset?>(null) }
    val target = remember(session) { mutableStateOf<CloudProject?>(null) }
    val mosaic = remember(session) { mutableStateOf<CloudProject?>(null) }
    // These options and any pending quote are not keyed on the session, so they keep their values
    // across session changes.
    val cloudDsm = remember { mutableStateOf(false) }
    val cloudDtm = remember { mutableStateOf(false) }
    val cloudGsdCm = remember { mutableIntStateOf(0) }
    val prepared = remember { mutableStateOf<Prepared?>(null) }
    // Runs again only when the session changes, with show = false. The writes are made on
    // Dispatchers.Main. The mosaic is never preselected, so "Cap mosaic" starts chosen.
    LaunchedEffect(session) {
        state.run(app, show = false) {
            val loaded = loadCloudData(api, session)
            withContext(Dispatchers.Main) {
                data.value = loaded
                preset.value = loaded.first.firstOrNull()
                target.value = loaded.second.firstOrNull()
            }
        }
    }
    // Remembered per project id so the Flow is not rebuilt on every recomposition. It shows an
    // empty list until the first emission.
    val media by remember(project.id) { app.database.projects().media(project.id) }.collectAsState(emptyList())
    // This live count feeds the button label and its enabled state. The click itself queries
    // selectedPhotos again.
    val selected = media.filter { it.kind == MediaKind.PHOTO && it.selected }
    // Jobs are filtered by project and by the session's owner key, so jobs from another owner for
    // the same project are not listed.
    val jobs by remember(project.id, session) { app.database.jobs().observe(project.id, session.ownerKey) }
        .collectAsState(emptyList())

    MosaicCard(Modifier.fillMaxWidth()) {
        MosaicSectionTitle("Processament al núvol", "Pressupost previ; el resultat es descarrega com a model del projecte.")
        val loaded = data.value
        if (loaded == null) {
            Text("Carregant les opcions del núvol…", color = MosaicColors.textSecondary)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Perfil", color = MosaicColors.textSecondary, style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    loaded.first.forEach { MosaicOptionChip(it.label, preset.value == it) { preset.value = it } }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { CloudOptionChips(cloudDsm, cloudDtm, cloudGsdCm) }
                Text("Projecte de destinació", color = MosaicColors.textSecondary, style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    loaded.second.forEach { MosaicOptionChip(it.name, target.value == it) { target.value = it } }
                }
                // The mosaic row appears only when the account has mosaics. Otherwise mosaic stays
                // null and mosaicId goes out as JSON null.
                if (loaded.third.isNotEmpty()) {
                    Text("Mosaic", color = MosaicColors.textSecondary, style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        MosaicOptionChip("Cap mosaic", mosaic.value == null) { mosaic.value = null }
                        loaded.third.forEach { MosaicOptionChip(it.name, mosaic.value == it) { mosaic.value = it } }
                    }
                }
                // Needs at least one selected photo, a preset and a target. The click reads the
                // preset and target again and returns quietly if either has become null.
                Button(
                    enabled = !busy && selected.isNotEmpty() && preset.value != null && target.value != null,
                    onClick = {
                        val chosen = preset.value ?: return@Button
                        val targetId = target.value?.id ?: return@Button
                        val options = JSONObject().put("dsm", cloudDsm.value).put("dtm", cloudDtm.value)
                            .put("gsdCm", cloudGsdCm.intValue).put("mosaicId", mosaic.value?.id ?: JSONObject.NULL)
                        state.run(app) {
                            // The selection is re-read inside the action, so the quote reflects
                            // the database at that moment rather than the composed list. require
                            // throws with the message when the list is empty.
                            val photos = app.database.projects().selectedPhotos(project.id)
                            require(photos.isNotEmpty()) { "Selecciona almenys una foto." }
                            // The total size comes from summing bytes over the photos just read,
                            // so 3 photos of 4 MB each give 12 MB.
                            prepareUpload(photos, app, api, session, chosen, targetId, project, options, photos.sumOf { it.bytes }, prepared)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MosaicColors.lime, contentColor = MosaicColors.onLime),
                ) { Text("Demana pressupost (${selected.size} fotos)") }
            }
        }
        jobs.forEach { job -> CloudJobRow(app, state, job) }
    }

    // Shown for as long as prepared holds a value.
    prepared.value?.let { ready ->
        val quote = ready.quote
        // Both dismiss paths drop the quote. Confirm also drops it before starting the job, so the
        // dialog closes and cannot start a second job from the same quote.
        AlertDialog(
            onDismissRequest = { prepared.value = null },
            title = { Text("Confirma el processament") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Bytes become MB by dividing by 1,048,576, shown with one decimal in
                    // Locale.ROOT. For example, 5,242,880 bytes prints 5.0 MB.
                    Text("${ready.count} fotos · ${"%.1f".format(Locale.ROOT, ready.bytes / 1_048_576.0)} MB · ${quote.engine}")
                    Text("Preu: ${euros(quote.priceEur)} (${quote.estimatedCredits} crèdits)")
                    Text("Moneder: ${euros(quote.walletEur)}")
                    if (quote.coveredByPlan) Text("Inclòs al teu pla.")
                    // The amount to pay through Stripe is shown in amber only when the quote says
                    // a Stripe checkout is required.
                    if (quote.requiresStripeCheckout) {
                        Text("Cal pagament amb Stripe: ${euros(quote.stripeDueEur)}", color = MosaicColors.amber)
                    }
                    Text(quote.conditions, color = MosaicColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        prepared.value = null
                        state.run(app) { startCloudJob(app, session, ready) }
                    },
                ) { Text("Confirma i envia") }
            },
            dismissButton = { TextButton(onClick = { prepared.value = null }) { Text("Cancel·la") } },
        )
    }
}

/**
 * Formats in Locale.ROOT with two decimals, then swaps the point for a comma. For example, 12.5
 * becomes "12,50 €".
 */
private fun euros(value: Double) = String.format(Locale.ROOT, "%.2f €", value).replace('.', ',')

/** Records the confirmed job with what CloudWorker and the server need, then schedules it. */
private suspend fun startCloudJob(app: CaptureApp, session: Session, ready: Prepared) {
    // The payload holds what is sent later: quote id, preset, target id or JSON null, options,
    // file manifest and project title.
    val payload = JSONObject()
        .put("quoteId", ready.quote.id)
        .put("preset", ready.quote.preset)
        .put("projectId", ready.target ?: JSONObject.NULL)
        .put("options", ready.options)
        .put("files", ready.manifest)
        .put("title", ready.project.title)
    val latitude = ready.project.latitude
    val longitude = ready.project.longitude
    // A location is added only when both coordinates are set. A project with just one of them
    // sends none.
    if (latitude != null && longitude != null) {
        payload.put("location", JSONObject().put("latitude", latitude).put("longitude", longitude))
    }
    // A new random id is used on each confirm, so every confirmation becomes its own row. The
    // session's owner key makes the row match the panel's jobs query.
    val job = CloudJob(
        id = UUID.randomUUID().toString(),
        projectId = ready.project.id,
        owner = session.ownerKey,
        payload = payload.toString(),
        totalBytes = ready.bytes,
        createdAt = System.currentTimeMillis(),
    )
    // The row is inserted before the worker is scheduled, so the scheduled id already has a row.
    app.database.jobs().insert(job)
    CloudWorker.schedule(app, job.id)
}

@Composable
private fun CloudJobRow(app: CaptureApp, state: CaptureState, job: CloudJob) {
    val context = LocalContext.current
    val jobs = app.database.jobs()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The bar and the status line read percent as 0–100. For example, 40 fills the bar to 0.4.
        Text("${job.status} · ${job.percent}%", color = MosaicColors.textPrimary)
        // Shown only while running and not yet fully uploaded. coerceAtLeast(1) prevents a
        // division by zero when totalBytes is 0. For example, 3 of 12 MB uploaded shows 25%.
        if (job.control == JobControl.RUN && job.uploaded < job.totalBytes) {
            Text("Pujat ${job.uploaded * 100 / job.totalBytes.coerceAtLeast(1)}%", color = MosaicColors.textSecondary)
        }
        LinearProgressIndicator(progress = { job.percent / 100f }, modifier = Modifier.fillMaxWidth(), color = MosaicColors.lime)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            when (job.control) {
                // Pausing only writes the control value; no worker is scheduled.
                JobControl.RUN -> TextButton(onClick = { state.run(app, show = false) { jobs.control(job.id, JobControl.PAUSE) } }) {
                    Text("Pausa")
                }
                JobControl.PAUSE -> TextButton(
                    onClick = {
                        state.run(app, show = false) {
                            // Resuming writes RUN and then schedules the worker again for the same
                            // job id.
                            jobs.control(job.id, JobControl.RUN)
                            CloudWorker.schedule(app, job.id)
                        }
                    },
                ) { Text("Reprèn") }
                else -> Unit
            }
            // Cancel is offered only for RUN and PAUSE. Any other control value shows no run
            // buttons.
            if (job.control == JobControl.RUN || job.control == JobControl.PAUSE) {
                TextButton(
                    onClick = {
                        state.run(app, show = false) {
                            // Cancel is written first, and the worker is then scheduled for this
                            // id, as on resume.
                            jobs.control(job.id, JobControl.CANCEL)
                            CloudWorker.schedule(app, job.id)
                        }
                    },
                ) { Text("Cancel·la el treball") }
            }
            val checkout = job.checkoutUrl
            // The payment link appears only while the job is paused and has a checkout URL. It
            // opens through an ACTION_VIEW intent.
            if (checkout != null && job.control == JobControl.PAUSE) {
                TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkout))) }) {
                    Text("Paga amb Stripe")
                }
            }
        }
    }
}
