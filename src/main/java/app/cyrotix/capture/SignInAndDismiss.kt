/*
 * Signs in through the cloud API, then stores and applies the session before dismissing.
 */
package app.cyrotix.capture

import app.cyrotix.capture.cloud_processing.CloudApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun signInAndDismiss(
    api: CloudApi,
    email: String,
    password: String,
    app: CaptureApp,
    state: CaptureState,
    onDismiss: () -> Unit,
) {
    val session = api.signIn(email, password)
    app.sessions.save(session)
    state.setSession(app, session)
    // Only the dismissal is moved to the main dispatcher; if signIn throws, nothing is saved and
    // onDismiss never runs.
    withContext(Dispatchers.Main) { onDismiss() }
}
