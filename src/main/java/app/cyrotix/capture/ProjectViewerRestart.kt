package app.cyrotix.capture

import androidx.compose.runtime.Composer
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.projects.Project

// Forwards the captured arguments together with the composer to ScreenRestarts.
class ProjectViewerRestart(
    @JvmField val app: CaptureApp?,
    @JvmField val state: CaptureState?,
    @JvmField val project: Project?,
    @JvmField val session: Session?,
    @JvmField val busy: Boolean,
    @JvmField val banner: String?,
    @JvmField val activePass: Int,
    @JvmField val onPassChange: Function1<*, *>?,
    @JvmField val lastPass: Int?,
    @JvmField val onBack: Function0<*>?,
    @JvmField val onOpenCamera: Function1<*, *>?,
    @JvmField val selectedModelId: String?,
    @JvmField val onSelectModel: Function1<*, *>?,
    @JvmField val changed: Int,
    @JvmField val default: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Either argument may be null. A non-null value of any other type fails its cast with
     * ClassCastException. The fifteen captured fields are passed in declaration order, ahead of
     * both arguments.
     */
    override fun invoke(composer: Any?, force: Any?): Any? {
        return ScreenRestarts.projectScreen(app, state, project, session, busy, banner, activePass, onPassChange, lastPass, onBack, onOpenCamera, selectedModelId, onSelectModel, changed, default, composer as Composer?, force as Int?)
    }
}
