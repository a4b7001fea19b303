/*
 * Draws a full-width outlined button, 44 dp tall, inside a lazy list item. A click starts the
 * supplied activity-result launcher to import a model. The button is disabled while busy.
 */
package app.cyrotix.capture

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProjectScreenImportButton(
    private val busy: Boolean,
    private val importModelLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
                    OutlinedButton(
                        onClick = { importModelLauncher.launch(arrayOf("*/*")) },
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        enabled = !busy,
                        shape = RoundedCornerShape(10.dp),
                        content = { Text("ACCEDIR ALS MEUS MODELS") },
                    )
    }
}
