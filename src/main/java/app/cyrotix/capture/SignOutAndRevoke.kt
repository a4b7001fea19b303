/*
 * Signs out locally first, then asks the cloud API to revoke the session.
 */
package app.cyrotix.capture

import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.cloud_processing.CloudApi

internal suspend fun signOutAndRevoke(app: CaptureApp, state: CaptureState, api: CloudApi, session: Session) {
    app.sessions.clear()
    state.setSession(app, null)
    // Any revoke failure is swallowed, so local sign-out stands regardless.
    runCatching { api.revoke(session) }
}
