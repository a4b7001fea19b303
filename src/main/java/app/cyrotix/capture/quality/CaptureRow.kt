/*
 * Draws one row of the capture review list as a card: a thumbnail or a video icon, a caption built
 * from kind, frame time and pass, and either quality badges or a frame-extraction button. Photos
 * also get a selection checkbox, and every row gets a delete button. All actions are disabled
 * while `busy` is true. Each action is an object built from the state, app and media it needs.
 * Thumbnails go through the storage's EXIF-aware decode.
 */
package app.cyrotix.capture.quality

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.projects.CaptureMedia
import app.cyrotix.capture.projects.CaptureStorage
import app.cyrotix.capture.projects.MediaKind
import app.cyrotix.capture.ui.MosaicCard
import app.cyrotix.capture.ui.MosaicColors
import java.io.File
import java.util.Locale

/**
 * One capture of the review list: its thumbnail, what it is, its quality badges, and its actions
 * (selection for photos, frame extraction for videos, delete).
 */
@Composable
internal fun CaptureRow(
    media: CaptureMedia,
    app: CaptureApp,
    duplicates: Set<String>,
    busy: Boolean,
    state: CaptureState,
    extractingId: MutableState<String?>,
) {
    // Frames extracted from a video are PHOTO rows too, so they get the thumbnail, badges and
    // checkbox.
    val photo = media.kind == MediaKind.PHOTO
    MosaicCard(Modifier.fillMaxWidth(), contentPadding = 10.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            val thumb = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp))
            if (photo) {
                // The `File` is remembered per media id, so recomposition does not rebuild it; the
                // thumbnail receives it with the rounded 64 dp modifier.
                Thumbnail(remember(media.id) { app.storage.file(media) }, thumb.background(MosaicColors.inputBg))
            } else {
                Box(thumb.background(MosaicColors.inputBg), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Movie, contentDescription = null, tint = MosaicColors.textSecondary)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(describe(media), color = MosaicColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                if (photo) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The badges class is called through its own invoke (it has no function-type bridge).
                        CaptureBadges(media, duplicates).invoke(this)
                    }
                } else {
                    // The click handler is built from the media and the `extractingId` holder that
                    // the caller shares with this row.
                    TextButton(enabled = !busy, onClick = SelectVideoAction(media, extractingId)) { Text("Fotogrames") }
                }
            }
            if (photo) {
                // The checkbox shows `media.selected` as stored. Its change handler is an object
                // built from state, app and media, and it is disabled while busy.
                Checkbox(checked = media.selected, onCheckedChange = ProjectToggle(state, app, media), enabled = !busy)
            }
            // Present for every row, photo or video, and disabled while busy like the other
            // actions.
            IconButton(enabled = !busy, onClick = DeleteCaptureAction(state, app, media)) {
                Icon(Icons.Default.Delete, contentDescription = "Elimina la captura", tint = MosaicColors.textSecondary)
            }
        }
    }
}

/** "Foto · passada 1", "Fotograma 1.0 s · passada 1" or "Vídeo 12.5 s · passada 1". */
private fun describe(media: CaptureMedia): String {
    // Video is checked first; any other row with a `sourceVideoId` is a frame, otherwise a plain
    // photo. Times show in seconds with one decimal in the US locale, so 12500 ms gives 12.5 s; a
    // null time drops the number.
    val what = when {
        media.kind == MediaKind.VIDEO ->
            "Vídeo" + (media.durationMs?.let { String.format(Locale.US, " %.1f s", it / 1000.0) } ?: "")
        media.sourceVideoId != null ->
            "Fotograma" + (media.sourceTimeMs?.let { String.format(Locale.US, " %.1f s", it / 1000.0) } ?: "")
        else -> "Foto"
    }
    // The pass suffix is appended only when `pass` is not null.
    return what + (media.pass?.let { " · passada $it" } ?: "")
}

/** The review list's thumbnail: the storage's EXIF-aware decode, 256 px on the long side. */
internal fun decodeThumbnail(file: File): ImageBitmap? =
    CaptureStorage.decodeExifAwareThumbnail(file, maxSide = 256)?.asImageBitmap()
