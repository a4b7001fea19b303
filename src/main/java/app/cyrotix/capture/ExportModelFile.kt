package app.cyrotix.capture

import android.net.Uri
import app.cyrotix.capture.projects.Model
import java.io.FileInputStream

/**
 * @param app CaptureApp amb storage.
 * @param uri Destí del diàleg.
 * @param state Estat.
 * @param model Fitxer a exportar.
 */
internal suspend fun exportModelFile(
    app: CaptureApp,
    uri: Uri,
    state: CaptureState,
    model: Model,
) {
    // openOutputStream may return null; checkNotNull turns that into IllegalStateException. Both
    // streams close even when copying fails.
    checkNotNull(app.contentResolver.openOutputStream(uri)).use { out ->
        FileInputStream(app.storage.file(model)).use { input -> input.copyTo(out) }
    }
    state.message.value = "Fitxer exportat correctament."
}
