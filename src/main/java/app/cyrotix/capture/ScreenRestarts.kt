package app.cyrotix.capture

import androidx.compose.runtime.Composer
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.capture.CaptureDriveMode
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.projects.Project

/**
 * The bodies of the restart lambdas (ProjectViewerRestart, ProjectSectionsRestart,
 * SignInNoticeRestart, FreeUploadDialogRestart): each re-enters its screen with the composer its
 * restart scope hands over.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
object ScreenRestarts {
    /** The project screen, with a model open in the viewer or with its sections. */
    @JvmStatic
    fun projectScreen(
        app: CaptureApp?, state: CaptureState?, project: Project?, session: Session?, busy: Boolean,
        banner: String?, activePass: Int, onPassChange: Function1<*, *>?, lastPass: Int?, onBack: Function0<*>?,
        onOpenCamera: Function1<*, *>?, selectedModelId: String?, onSelectModel: Function1<*, *>?,
        changed: Int, default: Int, composer: Composer?, force: Int?,
    ) = ProjectScreen(
        app!!, state!!, project!!, session, busy, banner, activePass, onPassChange as (Int) -> Unit, lastPass,
        onBack as () -> Unit, onOpenCamera as (CaptureDriveMode) -> Unit, selectedModelId,
        onSelectModel as (String?) -> Unit, composer!!, changed or 1, default,
    )

    /** The free-upload dialog, or its notice when no one is signed in. */
    @JvmStatic
    fun freeUploadDialogHost(
        app: CaptureApp?, state: CaptureState?, project: Project?, model: Model?, session: Session?, busy: Boolean,
        onDismiss: Function0<*>?, changed: Int, composer: Composer?, force: Int?,
    ) = FreeUploadDialogHost(
        app!!, state!!, project!!, model!!, session, busy, onDismiss as () -> Unit, composer!!, changed or 1,
    )
}
