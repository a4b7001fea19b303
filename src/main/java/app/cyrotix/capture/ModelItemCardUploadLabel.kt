/*
 * Fills a row with an upload label: a 16 dp lime cloud icon, a 5 dp gap and one line of text. The
 * wording depends on whether the model already has a cloud asset.
 */
package app.cyrotix.capture

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.ui.MosaicColors

internal class ModelItemCardUploadLabel(
    private val model: Model,
) {
    @Composable
    operator fun RowScope.invoke() {
                                // contentDescription is null, so the icon is treated as decorative
                                // and the text beside it carries the meaning.
                                Icon(
                                    imageVector = Icons.Default.CloudUpload,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = MosaicColors.lime,
                                )
                                Spacer(Modifier.width(5.dp))
                                // A non-null cloudAssetId picks the "Actualitza" update wording,
                                // otherwise the first-upload wording is shown. Both show a price
                                // of 0 €. maxLines = 1 keeps the label to a single line.
                                Text(
                                    if (model.cloudAssetId != null) "Actualitza (0 €)" else "Puja a MyEarth (0 €)",
                                    maxLines = 1,
                                )
    }
}
