/*
 * Row shape for projectStats: one project's media, GPS and model counts plus cover ids.
 */
package app.cyrotix.capture.projects

data class ProjectCardStats(
    val projectId: String,
    val photoCount: Int,
    val videoCount: Int,
    val gpsCount: Int,
    val modelCount: Int,
    val coverMediaId: String?,
    val coverSourceVideoId: String?,
)
