/*
 * Turns a photo selection into a Prepared record that keeps the quote together with the manifest,
 * target and options used to get it.
 */
package app.cyrotix.capture.cloud_processing

import androidx.compose.runtime.MutableState

import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.projects.CaptureMedia
import app.cyrotix.capture.projects.Project

import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Collect the manifest and ask the API for a quote, then stage the result on the main thread.
@Suppress("LongParameterList")
internal suspend fun prepareUpload(
    photos: List<CaptureMedia>, app: CaptureApp, api: CloudApi, session: Session,
    preset: CloudPreset, targetId: String, project: Project, jobOpts: JSONObject,
    bytes: Long, prepared: MutableState<Prepared?>,
) {
    // Each photo is resolved to its file through the app's storage before it goes into the
    // manifest.
    val manifest = makeManifest(photos) { app.storage.file(it) }
    val quote = api.quote(session, preset.id, manifest, targetId)
    // Only this state write switches dispatcher; the manifest and quote run in the caller's
    // context.
    withContext(Dispatchers.Main) {
        // The count is taken from the photo list, while bytes is passed through as given.
        prepared.value = Prepared(quote, project, manifest, targetId, jobOpts, bytes, photos.size)
    }
}
