/*
 * Snapshot of a run's progress as stored in a project's status file.
 */
package app.cyrotix.capture.photogrammetry

data class PhotogrammetryRunStatus(
    val id: String,
    val mode: String,
    val stage: String,
    val percent: Int,
    val active: Boolean,
    val updated: Long
)
