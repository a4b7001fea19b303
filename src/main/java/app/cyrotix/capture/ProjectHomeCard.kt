/*
 * Draws one project card for the home list: a cover thumbnail, the title, the scene label, stat
 * badges, and buttons to add captures or delete the project. The public entry is not composable;
 * it takes a Composer and a changed mask and forwards both into a composable content function. The
 * cover is decoded on the IO dispatcher from the project's stats and decoded again when the cover
 * medium changes. With no stats or no cover medium, a library icon shows instead.
 */
package app.cyrotix.capture

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.projects.ProjectCardStats
import app.cyrotix.capture.ui.MosaicCard
import app.cyrotix.capture.ui.MosaicColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One project on the home list. The lazy item calls it from its own non-composable invoke, handing
 * over the composer, so the card runs its composable content through that composer.
 */
internal fun ProjectHomeCard(
    app: CaptureApp,
    project: Project,
    stats: ProjectCardStats?,
    onClick: () -> Unit,
    onAddCapture: () -> Unit,
    onDeleteProject: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // The content lambda only captures the arguments. Running it with the caller's composer and
    // changed mask makes the card's groups part of the caller's composition.
    val content: @Composable () -> Unit = {
        ProjectHomeCardContent(app, project, stats, onClick, onAddCapture, onDeleteProject)
    }
    // A composable lambda compiles to a function of (Composer, changed).
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}

@Composable
private fun ProjectHomeCardContent(
    app: CaptureApp,
    project: Project,
    stats: ProjectCardStats?,
    onClick: () -> Unit,
    onAddCapture: () -> Unit,
    onDeleteProject: () -> Unit,
) {
    // A null stats object and a stats row without a cover both give a null coverId, which skips
    // the decode and leaves the icon in place.
    val coverId = stats?.coverMediaId
    // The cover is decoded off the main thread and redone when the cover medium changes.
    val cover by produceState<ImageBitmap?>(null, coverId, stats?.coverSourceVideoId) {
        // The source video id is also a key, so a cover taken from a different video is decoded
        // again even when coverId stays the same.
        value = if (coverId == null) null else withContext(Dispatchers.IO) {
            ProjectHomeCardPreview(app, coverId, stats)()
        }
    }
    MosaicCard(Modifier.fillMaxWidth().clickable(onClick = onClick), contentPadding = 12.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)).background(MosaicColors.inputBg),
                contentAlignment = Alignment.Center,
            ) {
                // The value is copied into a local val so the null check can smart-cast it; a
                // delegated property cannot be smart-cast.
                val image = cover
                if (image != null) {
                    Image(image, contentDescription = "Portada", contentScale = ContentScale.Crop, modifier = Modifier.size(72.dp))
                } else {
                    Icon(Icons.Default.PhotoLibrary, contentDescription = null, tint = MosaicColors.textSecondary)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The title keeps to a single line and ends with an ellipsis when it is too long.
                Text(
                    project.title,
                    color = MosaicColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(project.scene.label, color = MosaicColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Badges come from ProjectHomeCardBadges with stats that may be null. They sit
                    // in a FlowRow, so they wrap onto more lines on narrow cards.
                    with(ProjectHomeCardBadges(stats, project)) { invoke() }
                }
            }
            Column {
                // These two buttons take no busy flag, so they stay enabled while an action runs;
                // each one only calls its callback.
                IconButton(onClick = onAddCapture) {
                    Icon(Icons.Default.AddAPhoto, contentDescription = "Afegeix captures", tint = MosaicColors.lime)
                }
                IconButton(onClick = onDeleteProject) {
                    Icon(Icons.Default.Delete, contentDescription = "Elimina el projecte", tint = MosaicColors.danger)
                }
            }
        }
    }
}
