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
    /** The project screen while a model is open in the viewer. */
    @JvmStatic
    fun projectViewer(
        app: CaptureApp?, state: CaptureState?, project: Project?, session: Session?, busy: Boolean,
        banner: String?, activePass: Int, onPassChange: Function1<*, *>?, lastPass: Int?, onBack: Function0<*>?,
        onOpenCamera: Function1<*, *>?, selectedModelId: String?, onSelectModel: Function1<*, *>?,
        changed: Int, default: Int, composer: Composer?, force: Int?,
    ) = ProjectScreen(
        app!!, state!!, project!!, session, busy, banner, activePass, onPassChange as (Int) -> Unit, lastPass,
        onBack as () -> Unit, onOpenCamera as (CaptureDriveMode) -> Unit, selectedModelId,
        onSelectModel as (String?) -> Unit, composer!!, changed or 1, default,
    )

    /** The project screen's sections. */
    @JvmStatic
    fun projectSections(
        app: CaptureApp?, state: CaptureState?, project: Project?, session: Session?, busy: Boolean,
        banner: String?, activePass: Int, onPassChange: Function1<*, *>?, lastPass: Int?, onBack: Function0<*>?,
        onOpenCamera: Function1<*, *>?, selectedModelId: String?, onSelectModel: Function1<*, *>?,
        changed: Int, default: Int, composer: Composer?, force: Int?,
    ) = ProjectScreen(
        app!!, state!!, project!!, session, busy, banner, activePass, onPassChange as (Int) -> Unit, lastPass,
        onBack as () -> Unit, onOpenCamera as (CaptureDriveMode) -> Unit, selectedModelId,
        onSelectModel as (String?) -> Unit, composer!!, changed or 1, default,
    )

    /** The free-upload dialog with no one signed in. */
    @JvmStatic
    fun signInNotice(
        app: CaptureApp?, state: CaptureState?, project: Project?, model: Model?, session: Session?, busy: Boolean,
        onDismiss: Function0<*>?, changed: Int, composer: Composer?, force: Int?,
    ) = FreeUploadDialogHost(
        app!!, state!!, project!!, model!!, session, busy, onDismiss as () -> Unit, composer!!, changed or 1,
    )

    /** The free-upload dialog. */
    @JvmStatic
    fun freeUploadDialog(
        app: CaptureApp?, state: CaptureState?, project: Project?, model: Model?, session: Session?, busy: Boolean,
        onDismiss: Function0<*>?, changed: Int, composer: Composer?, force: Int?,
    ) = FreeUploadDialogHost(
        app!!, state!!, project!!, model!!, session, busy, onDismiss as () -> Unit, composer!!, changed or 1,
    )
}
