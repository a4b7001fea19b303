/*
 * Renders a Material 3 filter chip that shows the Mosaic input background with secondary text when
 * idle and the lime container with lime text when selected.
 */
package app.cyrotix.capture.local_training

import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.cyrotix.capture.ui.MosaicColors

/** Option chip for single or toggled choices; the selected one takes the lime accent. */
@Composable
internal fun MosaicOptionChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The chip keeps no state of its own: it shows whatever `selected` says and only reports taps
    // through `onClick`.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = MosaicColors.inputBg,
            labelColor = MosaicColors.textSecondary,
            selectedContainerColor = MosaicColors.limeContainer,
            selectedLabelColor = MosaicColors.lime,
        ),
    )
}
