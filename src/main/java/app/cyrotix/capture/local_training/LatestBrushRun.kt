/*
 * Returns the latest local run for the project from LocalRuns.latest, or null when that call
 * yields none.
 */
package app.cyrotix.capture.local_training

import app.cyrotix.capture.projects.Project

import kotlinx.coroutines.CoroutineScope

internal class LatestBrushRun(
    private val brushRuns: LocalRuns,
    private val project: Project,
) : suspend (CoroutineScope) -> LocalRun? {
    override suspend operator fun invoke(scope: CoroutineScope): LocalRun? = brushRuns.latest(project.id)
}
