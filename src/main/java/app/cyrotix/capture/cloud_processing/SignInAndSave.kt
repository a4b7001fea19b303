/*
 * Signs in, stores the returned session, then makes it the active one; if sign-in throws, nothing
 * is saved.
 */
package app.cyrotix.capture.cloud_processing

import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState

internal suspend fun signInAndSave(
    api: CloudApi, loginEmail: String, loginPassword: String, app: CaptureApp, state: CaptureState,
) {
    val s = api.signIn(loginEmail, loginPassword)
    app.sessions.save(s)
    state.setSession(app, s)
}
