/*
 * Holds the ids of an upload, its project, task and asset, plus a viewer URL.
 */
package app.cyrotix.capture.cloud_processing

data class FreeUploadResult(
    val uploadId: String,
    val projectId: String,
    val taskId: String,
    val assetId: String,
    val viewerUrl: String,
)
