/*
 * Holds one composable lambda that draws the auto-mirrored back arrow at 18 dp in the primary text
 * color, with an accessibility label.
 */
package app.cyrotix.capture.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Singleton holder for the back-arrow icon content, shared as one lambda instance. */
object MosaicIcons {
    @JvmField
    val backArrow: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Enrere",
            modifier = Modifier.size(18.dp),
            tint = MosaicColors.textPrimary,
        )
    }
}
