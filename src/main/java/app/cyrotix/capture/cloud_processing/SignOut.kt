/*
 * Clears the stored and active session first, then revokes it remotely, ignoring any failure so
 * local sign-out stands.
 */
package app.cyrotix.capture.cloud_processing

import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.authentication.Session

internal suspend fun signOut(api: CloudApi, app: CaptureApp, state: CaptureState, session: Session) {
    app.sessions.clear()
    state.setSession(app, null)
    runCatching { api.revoke(session) }
}
