/*
 * Uploads a local model file to the cloud for free, into the project and mosaic the user picked,
 * then records the returned asset and project ids against the model in the local database and
 * posts a success message. A progress banner is updated while bytes are sent. The model is marked
 * only after the upload returns, so a failed upload leaves it unmarked and shows no success
 * message.
 */
package app.cyrotix.capture

import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.cloud_processing.CloudApi
import app.cyrotix.capture.cloud_processing.FreeUploadResult
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.projects.ProjectsDao

import java.io.File

/**
 * Puja gratuïtament un model local a MyEarth, al projecte i mosaic triats per l'usuari,
 * i el marca com a pujat a la base de dades local.
 */
internal class UploadFreeToCloudAction(
    private val app: CaptureApp,
    private val model: Model,
    private val project: Project,
    private val api: CloudApi,
    private val session: Session,
    private val chosenProject: String?,
    private val chosenMosaic: String?,
    private val state: CaptureState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val file: File = app.storage.file(model)
        // The model's own coordinates win; the project's are used only when the model's value is
        // null, and null is passed when both are.
        val latitude: Double? = model.latitude ?: project.latitude
        val longitude: Double? = model.longitude ?: project.longitude
        // In onProgress, total is raised to at least 1 to avoid dividing by zero; for example 512
        // of 2048 bytes gives 512*100/2048 = 25%.
        val result: FreeUploadResult = api.uploadFreeAsset(
            session = session,
            file = file,
            assetName = model.name,
            format = model.extension,
            role = model.role,
            projectTitle = project.title,
            description = project.description,
            targetProjectId = chosenProject,
            mosaicId = chosenMosaic,
            latitude = latitude,
            longitude = longitude,
            altitude = model.altitude,
            onProgress = { sent: Long, total: Long ->
                val percent: Int = (sent * 100L / total.coerceAtLeast(minimumValue = 1L)).toInt()
                state.transferBanner.value = "Pujant gratis a MyEarth ($percent%)…"
            },
        )
        val dao: ProjectsDao = app.database.projects()

        dao.markUploadedToCloud(
            id = model.id,
            assetId = result.assetId,
            projectId = result.projectId,
        )

        state.message.value = "Pujat gratuïtament a MyEarth (0,00 €)!"
    }
}
