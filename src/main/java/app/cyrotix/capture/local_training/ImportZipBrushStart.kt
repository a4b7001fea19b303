/*
 * Starts an already prepared local run by passing the project's id and the run id to
 * LocalRuns.start, shaped as a suspend function of CoroutineScope.
 */
package app.cyrotix.capture.local_training

import kotlinx.coroutines.CoroutineScope

import app.cyrotix.capture.projects.Project

internal class ImportZipBrushStart(
    private val brushRuns: LocalRuns,
    private val project: Project,
    private val id: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        brushRuns.start(project.id, id)
    }
}
