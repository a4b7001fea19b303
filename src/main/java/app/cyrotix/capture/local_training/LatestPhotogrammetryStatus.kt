/*
 * Returns the project's latest photogrammetry run status from PhotogrammetryRuns.latest, or null
 * when there is none, shaped as a suspend function of CoroutineScope so callers can pass a scope.
 */
package app.cyrotix.capture.local_training

import app.cyrotix.capture.photogrammetry.PhotogrammetryRunStatus
import app.cyrotix.capture.photogrammetry.PhotogrammetryRuns
import app.cyrotix.capture.projects.Project

import kotlinx.coroutines.CoroutineScope

internal class LatestPhotogrammetryStatus(
    private val photoRuns: PhotogrammetryRuns,
    private val project: Project,
) : suspend (CoroutineScope) -> PhotogrammetryRunStatus? {
    override suspend operator fun invoke(scope: CoroutineScope): PhotogrammetryRunStatus? = photoRuns.latest(project.id)
}
