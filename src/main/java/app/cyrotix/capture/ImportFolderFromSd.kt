package app.cyrotix.capture

import android.net.Uri
import app.cyrotix.capture.projects.Project

/**
 * @param app CaptureApp per importar.
 * @param project Projecte destí.
 * @param treeUri Arrel de la carpeta triada.
 * @param pass Número de passada.
 * @param state Estat de captura.
 */
internal suspend fun importFolderFromSd(
    app: CaptureApp,
    project: Project,
    treeUri: Uri,
    pass: Int,
    state: CaptureState,
) {
    // The callback rewrites the banner on each progress report, e.g. 3/10. The final message uses
    // the returned summary instead.
    val summary = app.storage.importFolder(project.id, treeUri, pass) { done, total ->
        state.transferBanner.value = "Important carpeta / SD dron ($done/$total)…"
    }
    state.message.value =
        "Importats ${summary.photos} fotos i ${summary.videos} vídeos " +
            "(${summary.gpsTagged} amb GPS EXIF)."
}
