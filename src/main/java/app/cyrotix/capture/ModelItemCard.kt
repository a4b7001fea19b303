/*
 * Draws one model row: a thumbnail loaded off the main thread, the name, a role badge, the format
 * and size, and a delete button. An upload button is added only when an upload callback is passed.
 * Tapping the card calls onSelect, and delete and upload are disabled while busy.
 */
package app.cyrotix.capture

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.ui.MosaicBadge
import app.cyrotix.capture.ui.MosaicCard
import app.cyrotix.capture.ui.MosaicColors
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One model of the project's list: preview, name, role and size. A tap opens it in the viewer; the
 * upload action is offered only when [onUpload] is given (a cloud is configured).
 */
@Composable
internal fun ModelItemCard(
    app: CaptureApp,
    model: Model,
    busy: Boolean,
    onSelect: () -> Unit,
    onUpload: (() -> Unit)?,
    onDelete: () -> Unit,
) {
    // produceState starts at null and reloads on the IO dispatcher only when model.id changes. The
    // placeholder icon shows while loading and whenever the preview comes back null.
    val preview by produceState<ImageBitmap?>(null, model.id) {
        value = withContext(Dispatchers.IO) { ModelItemCardPreview(app, model)() }
    }
    MosaicCard(Modifier.fillMaxWidth().clickable(onClick = onSelect), contentPadding = 12.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // One modifier serves both the image and the placeholder, so the thumbnail is a 64 dp
            // rounded square either way.
            val thumb = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(MosaicColors.inputBg)
            // Image returns Unit, not null, so the elvis branch runs only when there is no
            // preview.
            preview?.let { Image(it, contentDescription = null, modifier = thumb, contentScale = ContentScale.Crop) }
                ?: Box(thumb, contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.ViewInAr, contentDescription = null, tint = MosaicColors.lime)
                }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    model.name,
                    color = MosaicColors.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                MosaicBadge(model.roleBadge)
                // Bytes are turned into MiB with two decimals under Locale.US, so the separator is
                // always a point. For example, 3,145,728 bytes shows as 3.00 MiB after the
                // upper-cased extension.
                Text(
                    "${model.extension.uppercase(Locale.ROOT)} · " +
                        String.format(Locale.US, "%.2f MiB", model.bytes / 1024.0 / 1024.0),
                    color = MosaicColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only the delete button follows busy; tapping the card to open the model stays
            // active.
            IconButton(onClick = onDelete, enabled = !busy) {
                Icon(Icons.Default.Delete, contentDescription = "Elimina el model", tint = MosaicColors.textSecondary)
            }
        }
        // A null onUpload hides the button entirely instead of disabling it.
        if (onUpload != null) {
            TextButton(onClick = onUpload, enabled = !busy) {
                with(ModelItemCardUploadLabel(model)) { invoke() }
            }
        }
    }
}
