package app.cyrotix.capture

import android.net.Uri
import android.provider.OpenableColumns
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.viewer.ModelFiles
import app.cyrotix.capture.viewer.copyBoundedTo
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a model file the user picked (ply, splat, spz, glb, tif/tiff, told by its display name)
 * into the models folder, checks it for the role it is recognised as, and records it in [project].
 */
internal suspend fun importExternalAsset(app: CaptureApp, project: Project, uri: Uri) = withContext(Dispatchers.IO) {
    val displayName = runCatching {
        app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment.orEmpty()
    val format = displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)
    val temporary = File.createTempFile("asset-", ".pending", app.storage.models)
    try {
        checkNotNull(app.contentResolver.openInputStream(uri)) { "No s’ha pogut llegir el fitxer." }
            .use { it.copyBoundedTo(temporary, ModelFiles.MAX_ASSET_BYTES) }
        val role = ModelFiles.inferRoleOnImport(temporary, format, displayName)
        ModelFiles.verifyAsset(temporary, format, role)
        val model = Model(
            UUID.randomUUID().toString(), project.id, displayName.substringBeforeLast('.'), format,
            bytes = temporary.length(), createdAt = System.currentTimeMillis(), role = role,
        )
        // The row is inserted only once the file is in place.
        check(temporary.renameTo(app.storage.file(model))) { "No s’ha pogut desar el model." }
        app.database.projects().insert(model)
    } finally {
        temporary.delete()
    }
}
