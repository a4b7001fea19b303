/*
 * Draws the lime "Pujar" button of the free cloud-upload dialog. The button is disabled while
 * busy. A click closes the dialog and then runs an UploadFreeToCloudAction for one model through
 * state.run(app). The chosen cloud project and mosaic come from two MutableState holders that the
 * dialog shares with its pickers.
 */
package app.cyrotix.capture

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.cloud_processing.CloudApi
import app.cyrotix.capture.cloud_processing.CloudProject
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.ui.MosaicColors

internal class FreeUploadToCloudDialogButton(
    private val busy: Boolean,
    private val onDismiss: () -> Unit,
    private val state: CaptureState,
    private val app: CaptureApp,
    private val model: Model,
    private val project: Project,
    private val api: CloudApi,
    private val session: Session,
    private val targetProject: MutableState<CloudProject?>,
    private val targetMosaic: MutableState<CloudProject?>,
) {
    @Composable
    operator fun invoke() {
                        // Both target ids are read before onDismiss() runs. The action therefore
                        // gets the selections as they stood at the click, whatever onDismiss
                        // changes afterwards.
                        Button(
                            enabled = !busy,
                            onClick = {
                                val hscPid = targetProject.value?.id
                                val mosaicPid = targetMosaic.value?.id
                                onDismiss()
                                state.run(app) {
                                    // If nothing was picked, the null project or mosaic id is
                                    // passed through unchanged as chosenProject or chosenMosaic.
                                    UploadFreeToCloudAction(
                                        app = app, model = model, project = project, api = api, session = session,
                                        chosenProject = hscPid, chosenMosaic = mosaicPid,
                                        state = state,
                                    ).invoke()
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MosaicColors.lime,
                                contentColor = MosaicColors.onLime,
                            ),
                            content = { Text("Pujar") },
                        )
    }
}
