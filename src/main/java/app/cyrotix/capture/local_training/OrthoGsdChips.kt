/*
 * Draws one selectable chip per option and writes the tapped value into the shared orthoGsdCm
 * state. On recomposition, that state marks the matching chip as selected.
 */
package app.cyrotix.capture.local_training

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class OrthoGsdChips(
    private val orthoGsdCm: MutableIntState,
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // Value 0 is the Auto choice. A state value that is not in this list leaves every chip
        // unselected, for example 3 matches none of them.
        for ((value, label) in listOf(
            0 to "Auto",
            2 to "2 cm/px",
            5 to "5 cm/px",
            10 to "10 cm/px",
        )) {
            MosaicOptionChip(
                label = label,
                selected = orthoGsdCm.intValue == value,
                onClick = { selectOrthoGsd(value, orthoGsdCm) },
            )
        }
    }

    private fun selectOrthoGsd(value: Int, state: MutableIntState) {
        state.intValue = value
    }
}
