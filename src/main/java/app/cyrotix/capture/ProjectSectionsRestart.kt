package app.cyrotix.capture

import androidx.compose.runtime.Composer
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.projects.Project

// Forwards the captured arguments together with the composer to ScreenRestarts.
class ProjectSectionsRestart(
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
     * This has the same field layout and target as ProjectViewerRestart; ProjectScreen picks the
     * sections or the viewer from selectedModelId. Null passes either cast, and other types throw.
     */
    override fun invoke(composer: Any?, force: Any?): Any? {
        return ScreenRestarts.projectScreen(app, state, project, session, busy, banner, activePass, onPassChange, lastPass, onBack, onOpenCamera, selectedModelId, onSelectModel, changed, default, composer as Composer?, force as Int?)
    }
}
