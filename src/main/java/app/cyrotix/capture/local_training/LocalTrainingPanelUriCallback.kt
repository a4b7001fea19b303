/*
 * Adapts a Uri picker result into a call to localTrainingPanelUriPicked, passing along the capture
 * state, app, runs, project and the three int settings captured at construction. The Uri may be
 * null and is forwarded unchanged.
 */
package app.cyrotix.capture.local_training

import android.net.Uri

import androidx.compose.runtime.MutableIntState

import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.projects.Project

internal class LocalTrainingPanelUriCallback(
    private val state: CaptureState,
    private val app: CaptureApp,
    private val runs: LocalRuns,
    private val project: Project,
    private val gsIterations: MutableIntState,
    private val gsMaxSplats: MutableIntState,
    private val gsMaxRes: MutableIntState,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) = localTrainingPanelUriPicked(state, app, runs, project, gsIterations, gsMaxSplats, gsMaxRes, uri)
}
