/*
 * Renders the cloud output choices as chips. The two model chips each flip their own boolean on
 * tap, while the three GSD chips act as one single-choice group over a shared int state.
 */
package app.cyrotix.capture.cloud_processing

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.cyrotix.capture.local_training.MosaicOptionChip

@Composable
internal fun FlowRowScope.CloudOptionChips(
    cloudDsm: MutableState<Boolean>,
    cloudDtm: MutableState<Boolean>,
    cloudGsdCm: MutableIntState,
) {
    MosaicOptionChip("MDS (.tif)", cloudDsm.value) { cloudDsm.value = !cloudDsm.value }
    MosaicOptionChip("MDT Terreny (.tif)", cloudDtm.value) { cloudDtm.value = !cloudDtm.value }
    // Tapping a GSD chip writes its value, so at most one chip shows as selected; if the state
    // holds any other number, none do.
    listOf(0 to "GSD Auto", 2 to "GSD 2 cm", 5 to "GSD 5 cm").forEach { (v, label) ->
        MosaicOptionChip(label, cloudGsdCm.intValue == v) { cloudGsdCm.intValue = v }
    }
}
