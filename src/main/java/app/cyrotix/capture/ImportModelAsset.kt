package app.cyrotix.capture

import android.net.Uri
import app.cyrotix.capture.projects.Project

/**
 * @param app CaptureApp.
 * @param project Projecte.
 * @param uri Font a importar.
 */
internal suspend fun importModelAsset(
    app: CaptureApp,
    project: Project,
    uri: Uri,
) {
    // Unlike the media imports, no pass number is passed here.
    importExternalAsset(app, project, uri)
}
