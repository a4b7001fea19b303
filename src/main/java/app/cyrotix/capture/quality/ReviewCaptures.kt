/*
 * Builds the capture review screen for one project: the photo list is reduced to counts of
 * selected, geotagged, low-sharpness and near-duplicate shots, which are handed to a summary item
 * at the top of a lazy list, followed by one row per capture. A saveable video ID links the rows
 * to a frame extraction dialog, whose chosen interval and resolution start a frame extraction job
 * through the shared capture state. Thumbnails decode their image off the main thread and show an
 * empty box of the same size until a bitmap is ready.
 */
package app.cyrotix.capture.quality

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.local_training.MosaicOptionChip as Chip
import app.cyrotix.capture.projects.CaptureMedia
import app.cyrotix.capture.projects.MediaKind
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.ui.MosaicColors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ReviewCaptures(
    app: CaptureApp,
    state: CaptureState,
    project: Project,
    captures: List<CaptureMedia>,
    busy: Boolean,
) {
    // Each derived value below is keyed on the list it reads, so it is recomputed only when that
    // list instance changes.
    val photos = remember(captures) { captures.filter { it.kind == MediaKind.PHOTO } }
    val selectedPhotos = remember(photos) { photos.filter { it.selected } }
    // A photo counts as geotagged only when both coordinates are present; a latitude alone is not
    // enough.
    val gpsReady = remember(selectedPhotos) {
        selectedPhotos.count { it.gpsLatitude != null && it.gpsLongitude != null }
    }
    // A photo with no sharpness score is compared as 0.0.
    val blurry = remember(selectedPhotos) { selectedPhotos.count { (it.sharpness ?: 0.0) < Quality.LOW_SHARPNESS } }
    // IDs of photos that nearly duplicate the photo right before them
    val duplicates = remember(photos) {
        // Only neighbouring pairs are compared, and the later photo is the one flagged. For photos
        // A, B, C where only B nearly matches A, the set is {B.id}, and A stays unflagged. The
        // check runs over all photos, selected or not.
        photos.zipWithNext().mapNotNull { (a, b) ->
            val h1 = a.fingerprint
            val h2 = b.fingerprint
            // A pair is skipped when either photo has no fingerprint.
            if (h1 != null && h2 != null && Quality.nearDuplicate(h1, h2)) b.id else null
        }.toSet()
    }
    // Counts selected photos that were flagged above, even when the earlier photo of the pair is
    // not selected.
    val duplicateSelected = remember(selectedPhotos, duplicates) {
        selectedPhotos.count { it.id in duplicates }
    }
    // ID of the video whose frame extraction dialog is open
    val extractingId = rememberSaveable { mutableStateOf<String?>(null) }

    LazyColumn(
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            ReviewCapturesItem(
                photos = photos,
                captures = captures,
                selected = selectedPhotos,
                gpsCount = gpsReady,
                lowSharpCount = blurry,
                dupSelectedCount = duplicateSelected,
                busy = busy,
                state = state,
                app = app,
                duplicates = duplicates,
            )
        }
        // Keying rows by capture ID lets each row keep its state when the list changes. Each row
        // receives the same extractingId state that controls the dialog below.
        items(captures, key = { it.id }) { media ->
            CaptureRow(media, app, duplicates, busy, state, extractingId)
        }
    }

    // The dialog only opens when the ID names a capture that is still in this list and belongs to
    // the current project; otherwise nothing is shown.
    val video = captures.firstOrNull { it.projectId == project.id && it.id == extractingId.value }
    if (video != null) {
        ExtractionDialog(
            dismiss = { extractingId.value = null },
            extract = { ms, longEdge ->
                extractingId.value = null
                state.run(app) {
                    // The ID is cleared before the job is queued, so the dialog closes as soon as
                    // extraction is confirmed.
                    ExtractFrames(state, app, video, ms, longEdge).invoke()
                }
            },
        )
    }
}

/**
 * Keeps the chosen interval and long-edge size locally and reports them only when the confirm
 * button is pressed; cancelling or dismissing calls dismiss with no values.
 */
@Composable
private fun ExtractionDialog(
    dismiss: () -> Unit,
    extract: (intervalMs: Long, longEdgePx: Int) -> Unit,
) {
    // The defaults of 1000 ms and 1600 px match the chips marked as recommended, and
    // rememberSaveable keeps the choices across configuration changes.
    val selectedMs = rememberSaveable { mutableLongStateOf(1_000L) }
    val selectedRes = rememberSaveable { mutableIntStateOf(1600) }
    // Each pair holds the interval in milliseconds, which is passed to extract, and the label
    // shown on its chip.
    val intervals = listOf(500L to "0.5 s (2 fps)", 1_000L to "1.0 s", 1_500L to "1.5 s",
        2_000L to "2.0 s", 3_000L to "3.0 s", 5_000L to "5.0 s")
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Trac temporal d'extracció") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Tria cada quant de temps extreure fotogrames (0.5 s–1.0 s recomanat per a òrbites ràpides o dron):",
                    style = MaterialTheme.typography.bodySmall,
                    color = MosaicColors.textSecondary,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    intervals.forEach { (ms, label) ->
                        Chip(label, selectedMs.longValue == ms) { selectedMs.longValue = ms }
                    }
                }
                Text("Resolució màxima del fotograma:", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Chip("1280 px", selectedRes.intValue == 1280) { selectedRes.intValue = 1280 }
                    Chip("1600 px (recomanat)", selectedRes.intValue == 1600) { selectedRes.intValue = 1600 }
                    Chip("2048 px", selectedRes.intValue == 2048) { selectedRes.intValue = 2048 }
                }
            }
        },
        confirmButton = {
            Button(onClick = { extract(selectedMs.longValue, selectedRes.intValue) }) { Text("Extreure fotogrames") }
        },
        dismissButton = {
            TextButton(onClick = dismiss) { Text("Cancel·la") }
        },
    )
}

@Composable
fun Thumbnail(file: File, modifier: Modifier) {
    val bitmap = remember(file.path) { mutableStateOf<ImageBitmap?>(null) }
    // Decoding runs on the IO dispatcher and restarts when the path changes, with the old job
    // cancelled.
    LaunchedEffect(file.path) { bitmap.value = withContext(Dispatchers.IO) { decodeThumbnail(file) } }
    val loaded = bitmap.value
    // The empty Box keeps the same modifier, so the layout does not shift while decoding is
    // pending or when it yields null.
    if (loaded != null) Image(loaded, contentDescription = "Previsualització de la captura", modifier = modifier, contentScale = ContentScale.Crop)
    else Box(modifier)
}
