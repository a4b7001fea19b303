/*
 * Renders the badges for one capture: a location badge only when both latitude and longitude are
 * set, then always exactly one sharpness badge, then a similarity badge when the capture's id is
 * in the duplicates set.
 */
package app.cyrotix.capture.quality

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.runtime.Composable

import app.cyrotix.capture.projects.CaptureMedia
import app.cyrotix.capture.ui.MosaicBadge
import app.cyrotix.capture.ui.MosaicColors

import java.util.Locale

internal class CaptureBadges(private val capture: CaptureMedia, private val duplicates: Set<String>) {
  @Composable
  operator fun invoke(scope: FlowRowScope) {
    if (capture.gpsLatitude != null && capture.gpsLongitude != null) {
      // Locale.US keeps a dot as decimal separator; altitude is appended in whole metres only when
      // present, e.g. 41.38791, 2.16992 with altitude 12.6 gives "41.3879, 2.1699 13m".
      MosaicBadge(
        String.format(
          Locale.US,
          "%.4f, %.4f%s",
          capture.gpsLatitude,
          capture.gpsLongitude,
          capture.gpsAltitude?.let { String.format(Locale.US, " %.0fm", it) }.orEmpty(),
        ),
        MosaicColors.emerald,
        MosaicColors.emeraldContainer,
        Icons.Default.MyLocation,
      )
    }
    // A missing score becomes 0.0, so unscored captures always get the blurred badge.
    val sharpness = capture.sharpness ?: 0.0
    // Sharpness scores below 65 are shown as blurred.
    if (sharpness < Quality.LOW_SHARPNESS) {
      MosaicBadge("Borrosa", MosaicColors.amber, MosaicColors.amberContainer, Icons.Default.WarningAmber)
    } else {
      // The score is truncated, so 87.9 shows as 87.
      MosaicBadge("Nítida (${sharpness.toInt()})", MosaicColors.lime, MosaicColors.limeContainer)
    }
    // This badge is independent of the sharpness branch and can appear alongside either badge.
    if (capture.id in duplicates) MosaicBadge("Similar", MosaicColors.amber, MosaicColors.amberContainer)
  }
}
