/*
 * Writes a project's edited details in one call to the projects accessor of the app database:
 * description, GPS equipment mode, coordinates, accuracy and observation time.
 */
package app.cyrotix.capture

import androidx.compose.runtime.MutableState

import app.cyrotix.capture.projects.Project

internal class ProjectDetailsSave(
    private val app: CaptureApp,
    private val project: Project,
    private val mode: String,
    private val lat: Double?,
    private val lon: Double?,
    private val accuracy: Float?,
    private val observed: Long?,
    private val description: MutableState<String>,
) {
    suspend operator fun invoke() {
                                    // description is read from its MutableState at call time, so
                                    // edits made after construction are the ones saved. Null
                                    // coordinates, accuracy or time are passed on as null.
                                    app.database.projects().details(
                                        id = project.id,
                                        description = description.value,
                                        gpsEquipmentMode = mode,
                                        latitude = lat,
                                        longitude = lon,
                                        gpsAccuracyM = accuracy,
                                        observedAt = observed,
                                    )
    }
}
