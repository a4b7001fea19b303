package app.cyrotix.capture

import androidx.compose.runtime.Composer
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.projects.Project

// Forwards the captured arguments together with the composer to ScreenRestarts.
class SignInNoticeRestart(
    @JvmField val app: CaptureApp?,
    @JvmField val state: CaptureState?,
    @JvmField val project: Project?,
    @JvmField val model: Model?,
    @JvmField val session: Session?,
    @JvmField val busy: Boolean,
    @JvmField val onDismiss: Function0<*>?,
    @JvmField val changed: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The eight captured fields are passed in declaration order, then both arguments. Null passes
     * either cast, and any other type throws ClassCastException.
     */
    override fun invoke(composer: Any?, force: Any?): Any? {
        return ScreenRestarts.freeUploadDialogHost(app, state, project, model, session, busy, onDismiss, changed, composer as Composer?, force as Int?)
    }
}
