/*
 * Draws one chip per PhotogrammetryQuality entry, and a tap stores that entry's name and
 * featureMaxSide in the two shared states.
 */
package app.cyrotix.capture.local_training

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.cyrotix.capture.photogrammetry.PhotogrammetryQuality

/**
 * selectedQuality is a plain value fixed at construction, so the highlighted chip changes only
 * when the caller rebuilds this with a new quality.
 */
internal class QualityChips(
    private val selectedQuality: PhotogrammetryQuality,
    private val qualityName: MutableState<String>,
    private val maxImageSize: MutableIntState,
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        for (quality in PhotogrammetryQuality.entries) {
            MosaicOptionChip(
                label = quality.label,
                selected = selectedQuality == quality,
                onClick = {
                    qualityName.value = quality.name
                    maxImageSize.intValue = quality.featureMaxSide
                },
            )
        }
    }
}
