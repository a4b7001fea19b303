/*
 * Prepares a local run from a picked Uri using the current iteration, splat and resolution
 * settings, then starts it on the main dispatcher. If starting throws, the run is first given an
 * error message and progress 0, and then the exception is rethrown, so the prepared run is not
 * left without a status.
 */
package app.cyrotix.capture.local_training

import android.net.Uri

import androidx.compose.runtime.MutableIntState

import app.cyrotix.capture.projects.Project

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ImportZipRun(
    private val brushRuns: LocalRuns,
    private val project: Project,
    private val uri: Uri,
    private val gsIterations: MutableIntState,
    private val gsMaxSplats: MutableIntState,
    private val gsMaxRes: MutableIntState,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Each MutableIntState is read once here, so later changes in the UI do not alter this
        // run's settings.
        val id = brushRuns.prepare(
            project.id,
            uri,
            gsIterations.intValue,
            gsMaxSplats.intValue,
            gsMaxRes.intValue,
        )
        try {
            // Si l'inici falla, deixem constància de l'error a la run i re-llancem.
            withContext(Dispatchers.Main) {
                ImportZipBrushStart(brushRuns, project, id).invoke(this)
            }
        } catch (e: Exception) {
            brushRuns.update(project.id, id, "No s’ha pogut iniciar el servei", 0)
            throw e
        }
    }
}
