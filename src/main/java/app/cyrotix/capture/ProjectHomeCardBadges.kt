/*
 * Adds up to three badges to a project card's flow row: a photo and video count, a location badge
 * and a model count.
 */
package app.cyrotix.capture

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.projects.ProjectCardStats
import app.cyrotix.capture.ui.MosaicBadge
import app.cyrotix.capture.ui.MosaicColors

internal class ProjectHomeCardBadges(
    private val stats: ProjectCardStats?,

    private val project: Project
) {
    @Composable
    operator fun FlowRowScope.invoke() {

        // Missing stats count as zero, so a card without stats still shows "0 FOTOS".
        val photos = stats?.photoCount ?: 0
        val videos = stats?.videoCount ?: 0
        val gps = stats?.gpsCount ?: 0
        val models = stats?.modelCount ?: 0

        MosaicBadge(
            text = if (videos > 0) "$photos FOTOS · $videos VÍD" else "$photos FOTOS",
            color = MosaicColors.textPrimary,
            background = MosaicColors.inputBg,
        )
        // The badge appears if any item has GPS or the project has both coordinates. For example,
        // gps = 3 shows "GPS 3", while gps = 0 with coordinates shows "WGS84".
        if (gps > 0 || (project.latitude != null && project.longitude != null)) MosaicBadge(
            text = if (gps > 0) "GPS $gps" else "WGS84",
            color = MosaicColors.emerald,
            background = MosaicColors.emeraldContainer,
        )
        // Only exactly one model takes the singular: 1 gives "1 MODEL", 2 gives "2 MODELS".
        if (models > 0) MosaicBadge(
            text = "$models ${if (models == 1) "MODEL" else "MODELS"}",
            color = MosaicColors.lime,
            background = MosaicColors.limeContainer,
        )
    }
}
