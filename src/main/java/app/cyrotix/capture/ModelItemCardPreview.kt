/*
 * Loads a model's stored preview image as a reduced-size Compose bitmap, or returns null when no
 * preview file exists.
 */
package app.cyrotix.capture

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import app.cyrotix.capture.projects.Model

internal class ModelItemCardPreview(
    private val app: CaptureApp,
    private val model: Model,
) {


    suspend operator fun invoke(): ImageBitmap? {
        val file = app.storage.previewFile(model)
        // inSampleSize = 4 turns a 4000x3000 preview into 1000x750. A failed decode also yields
        // null.
        return if (file.isFile) BitmapFactory.Options()
            .apply { inSampleSize = 4 }
            .let { BitmapFactory.decodeFile(file.path, it)?.asImageBitmap() }
        else null
    }

}
