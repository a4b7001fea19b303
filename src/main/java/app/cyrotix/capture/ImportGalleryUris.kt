/*
 * Imports each gallery URI in list order into the project for the given pass, updating the
 * transfer banner before each import.
 */
package app.cyrotix.capture

import android.net.Uri
import app.cyrotix.capture.projects.Project

internal suspend fun importGalleryUris(
    uris: List<Uri>,
    state: CaptureState,
    app: CaptureApp,
    project: Project,
    pass: Int,
) {
    var imported = 0
    uris.forEachIndexed { i, uri ->
        state.transferBanner.value = "Important de la galeria (${i + 1}/${uris.size})…"
        app.storage.importUri(project.id, uri, pass)
        // The count rises only after importUri returns, so three URIs give three, and an empty
        // list reports zero.
        imported++
    }
    state.message.value = "$imported fitxers importats al projecte."
}
