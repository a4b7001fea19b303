/*
 * Keeps screen state in StateFlows and runs suspend actions on the app's IO scope. initialize
 * restores a saved session only when its origin matches the cloud service; setSession then
 * schedules that owner's pending jobs. run admits one shown action at a time and turns its
 * failures into messages.
 */
package app.cyrotix.capture

import androidx.lifecycle.ViewModel
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.cloud_processing.ApiFailure
import app.cyrotix.capture.cloud_processing.CloudWorker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CaptureState : ViewModel() {
    val session = MutableStateFlow<Session?>(null)
    val message = MutableStateFlow<String?>(null)
    val activeAction = MutableStateFlow(false)
    val transferBanner = MutableStateFlow<String?>(null)

    fun initialize(app: CaptureApp) {
        run(app, show = false) {
            var loaded = app.sessions.load()
            // A session saved for another origin, or any saved session when cloud is null, is
            // dropped, so the user starts signed out.
            if (loaded?.origin != app.cloud?.origin) loaded = null
            setSession(app, loaded)
        }
    }

    suspend fun setSession(app: CaptureApp, session: Session?) {
        this.session.value = session
        if (session == null) return
        app.database.jobs().pending(session.ownerKey).forEach { CloudWorker.schedule(app, it.id) }
    }

    fun run(
        app: CaptureApp,
        show: Boolean = true,
        action: suspend () -> Unit,
    ) {
        // compareAndSet makes a second shown action return without running while one is active;
        // hidden actions skip this guard.
        if (show && !activeAction.compareAndSet(false, true)) return
        app.ioScope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope never surfaces as an error message.
                throw e
            } catch (e: Exception) {
                message.value = when (e) {
                    is IllegalArgumentException, is IllegalStateException ->
                        e.message ?: "Operació incompleta."
                    is ApiFailure -> e.message
                    else -> "L’operació no s’ha pogut completar. Comprova el fitxer, " +
                        "l’espai o la connexió."
                }
            } finally {
                if (show) {
                    transferBanner.value = null
                    activeAction.value = false
                }
            }
        }
    }
}
