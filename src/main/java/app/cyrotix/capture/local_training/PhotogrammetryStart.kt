/*
 * Starts a photogrammetry run for the project with the given options through PhotogrammetryRuns,
 * held as a parameterless suspend function that a caller can invoke later.
 */
package app.cyrotix.capture.local_training

import app.cyrotix.capture.photogrammetry.PhotogrammetryOptions
import app.cyrotix.capture.photogrammetry.PhotogrammetryRuns
import app.cyrotix.capture.projects.Project

internal class PhotogrammetryStart(
    private val photoRuns: PhotogrammetryRuns,
    private val project: Project,
    private val opts: PhotogrammetryOptions,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        photoRuns.startPhotogrammetry(project.id, opts)
    }
}
