/*
 * Draws the quality-review card in the capture review list. A row of three metric pills summarises
 * the selection, a row of bulk selection buttons acts on it, and a hint line explains what is
 * still missing. Every count and set comes in already computed, and the composable only reads them
 * to choose text and colours. Each button sends its action through state.run with show = false,
 * and all buttons turn off while busy is true.
 */
package app.cyrotix.capture.quality

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.projects.CaptureMedia
import app.cyrotix.capture.ui.MosaicCard
import app.cyrotix.capture.ui.MosaicColors
import app.cyrotix.capture.ui.MosaicMetricPill

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item. The
 * photos list sets the selection denominator and is what the buttons act on, while captures only
 * decides whether the empty-project hint shows.
 */
@Composable
internal fun LazyItemScope.ReviewCapturesItem(
    photos: List<CaptureMedia>,
    captures: List<CaptureMedia>,
    selected: List<CaptureMedia>,
    gpsCount: Int,
    lowSharpCount: Int,
    dupSelectedCount: Int,
    busy: Boolean,
    state: CaptureState,
    app: CaptureApp,
    duplicates: Set<String>,
) {
                // ── Barra de revisió de qualitat (auditoria de captures) ──
                MosaicCard(Modifier.fillMaxWidth()) {
                    // Each pill gets Modifier.weight(1f), so the three pills split the card width
                    // equally.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The colour threshold of 3 matches the hint below. For example, 2
                        // selected of 10 photos shows "2/10" in amber, and 3 of 10 turns it lime.
                        MosaicMetricPill(
                            "Seleccionades",
                            "${selected.size}/${photos.size}",
                            if (selected.size >= 3) MosaicColors.lime else MosaicColors.amber,
                            Modifier.weight(1f),
                        )
                        MosaicMetricPill(
                            "Amb GPS EXIF",
                            gpsCount.toString(),
                            if (gpsCount > 0) MosaicColors.emerald else MosaicColors.textSecondary,
                            Modifier.weight(1f),
                        )
                        // Lime appears only when both counts are zero. For example, 0 blurry and 1
                        // duplicate shows "0 / 1" in amber.
                        MosaicMetricPill(
                            "Borroses / Dup.",
                            "$lowSharpCount / $dupSelectedCount",
                            if (lowSharpCount + dupSelectedCount == 0) MosaicColors.lime else MosaicColors.amber,
                            Modifier.weight(1f),
                        )
                    }
                    // The button row is left out when photos is empty, because all three actions
                    // take photos as their input.
                    if (photos.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Every button wraps its action in the same state.run call, and each
                            // is enabled only when busy is false.
                            OutlinedButton(
                                onClick = { state.run(app, show = false) { reviewSelectAll(app, photos) } },
                                enabled = !busy,
                                contentPadding = PaddingValues(horizontal = 11.dp, vertical = 6.dp),
                            ) { Text("Seleccionar totes") }
                            OutlinedButton(
                                onClick = { state.run(app, show = false) { reviewClearSelection(app, photos, state) } },
                                enabled = !busy,
                                contentPadding = PaddingValues(horizontal = 11.dp, vertical = 6.dp),
                            ) { Text("Deseleccionar totes") }
                            // This action gets the duplicates set of strings along with photos and
                            // state, unlike the select-all action.
                            OutlinedButton(
                                onClick = {
                                    state.run(app, show = false) { reviewDeselectDuplicates(app, photos, duplicates, state) }
                                },
                                enabled = !busy,
                                contentPadding = PaddingValues(horizontal = 11.dp, vertical = 6.dp),
                            ) { Text("Treure duplicats") }
                        }
                    }
                    // This branch is checked first, so an empty project shows only the import
                    // prompt. The at-least-3 hint appears only when captures exist and fewer than
                    // 3 are selected.
                    if (captures.isEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Encara no hi ha cap captura en aquest projecte. Fes fotos/vídeo a «Captura» o importa una carpeta SD de dron.",
                            color = MosaicColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else if (selected.size < 3) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Selecciona com a mínim 3 fotografies solapades (o extreu fotogrames d’un vídeo) per reconstruir en 3D.",
                            color = MosaicColors.amber,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
}

/** Selects every photo of the review. */
internal suspend fun reviewSelectAll(app: CaptureApp, photos: List<CaptureMedia>) {
    photos.forEach { app.database.projects().select(it.id, true) }
}

/** Clears the selection of every photo of the review. */
internal suspend fun reviewClearSelection(app: CaptureApp, photos: List<CaptureMedia>, state: CaptureState) {
    photos.forEach { app.database.projects().select(it.id, false) }
    state.message.value = "Cap foto seleccionada."
}

/** Deselects the photos flagged as near-duplicates of the photo before them. */
internal suspend fun reviewDeselectDuplicates(
    app: CaptureApp,
    photos: List<CaptureMedia>,
    duplicates: Set<String>,
    state: CaptureState,
) {
    val victims = photos.filter { it.id in duplicates && it.selected }
    victims.forEach { app.database.projects().select(it.id, false) }
    state.message.value = "${victims.size} fotos similars deseleccionades."
}
