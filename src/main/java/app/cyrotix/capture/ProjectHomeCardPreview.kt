/*
 * Loads a project's cover thumbnail, asked for with maxSide 192, as a Compose bitmap, or null.
 */
package app.cyrotix.capture

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import app.cyrotix.capture.projects.CaptureStorage
import app.cyrotix.capture.projects.ProjectCardStats

internal class ProjectHomeCardPreview(
    private val app: CaptureApp,
    private val coverId: String,
    private val stats: ProjectCardStats,
) {

    suspend operator fun invoke(): ImageBitmap? {

        // A non-null coverSourceVideoId asks storage for the cover variant taken from a video. A
        // missing file returns null.
        val file = app.storage.coverPhotoFile(coverId, stats.coverSourceVideoId != null)
        return if (file.isFile)
            CaptureStorage.decodeExifAwareThumbnail(file, maxSide = 192)?.asImageBitmap()
        else null
    }
}
