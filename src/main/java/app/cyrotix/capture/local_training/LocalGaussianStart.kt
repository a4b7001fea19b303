/*
 * Starts a local Gaussian run from the project's captures with the given options, held as a
 * parameterless suspend function that a caller can invoke later.
 */
package app.cyrotix.capture.local_training

import app.cyrotix.capture.photogrammetry.GaussianLocalOptions
import app.cyrotix.capture.photogrammetry.PhotogrammetryRuns
import app.cyrotix.capture.projects.Project

internal class LocalGaussianStart(
    private val photoRuns: PhotogrammetryRuns,
    private val project: Project,
    private val opts: GaussianLocalOptions,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        photoRuns.startLocalGaussianFromCaptures(project.id, opts)
    }
}
