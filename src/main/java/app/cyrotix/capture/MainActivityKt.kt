package app.cyrotix.capture

import androidx.compose.runtime.Composer
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.capture.CaptureDriveMode
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.projects.Project

/**
 * The bodies of the MainActivityKt$$ExternalSyntheticLambda classes: each re-enters its screen with
 * the composer its restart scope hands over. Kotlin cannot name the MainActivity.kt file facade,
 * so the class is declared here and MainActivity.kt keeps no top-level declarations.
 */
@Suppress("UNCHECKED_CAST", "FunctionName", "UNUSED_PARAMETER")
object MainActivityKt {
    /** Lambda 1: the project screen while a model is open in the viewer. */
    @JvmStatic
    fun `$r8$lambda$yMFW_ztVbl9pCP_16zebrGfeQ94`(
        app: CaptureApp?, state: CaptureState?, project: Project?, session: Session?, busy: Boolean,
        banner: String?, activePass: Int, onPassChange: Function1<*, *>?, lastPass: Int?, onBack: Function0<*>?,
        onOpenCamera: Function1<*, *>?, selectedModelId: String?, onSelectModel: Function1<*, *>?,
        changed: Int, default: Int, composer: Composer?, force: Int?,
    ) = ProjectScreen(
        app!!, state!!, project!!, session, busy, banner, activePass, onPassChange as (Int) -> Unit, lastPass,
        onBack as () -> Unit, onOpenCamera as (CaptureDriveMode) -> Unit, selectedModelId,
        onSelectModel as (String?) -> Unit, composer!!, changed or 1, default,
    )

    /** Lambda 13: the project screen's sections. */
    @JvmStatic
    fun `$r8$lambda$mWmRLt5bzGZ_izh9rYH81URMs48`(
        app: CaptureApp?, state: CaptureState?, project: Project?, session: Session?, busy: Boolean,
        banner: String?, activePass: Int, onPassChange: Function1<*, *>?, lastPass: Int?, onBack: Function0<*>?,
        onOpenCamera: Function1<*, *>?, selectedModelId: String?, onSelectModel: Function1<*, *>?,
        changed: Int, default: Int, composer: Composer?, force: Int?,
    ) = ProjectScreen(
        app!!, state!!, project!!, session, busy, banner, activePass, onPassChange as (Int) -> Unit, lastPass,
        onBack as () -> Unit, onOpenCamera as (CaptureDriveMode) -> Unit, selectedModelId,
        onSelectModel as (String?) -> Unit, composer!!, changed or 1, default,
    )

    /** Lambda 43: the free-upload dialog with no one signed in. */
    @JvmStatic
    fun `$r8$lambda$f8s0Lrm5lXszi3BKEvxgJDSmQdQ`(
        app: CaptureApp?, state: CaptureState?, project: Project?, model: Model?, session: Session?, busy: Boolean,
        onDismiss: Function0<*>?, changed: Int, composer: Composer?, force: Int?,
    ) = FreeUploadDialogHost(
        app!!, state!!, project!!, model!!, session, busy, onDismiss as () -> Unit, composer!!, changed or 1,
    )

    /** Lambda 45: the free-upload dialog. */
    @JvmStatic
    fun `$r8$lambda$Lq_UtYZHnmXjmb8D4lg6T3K5urc`(
        app: CaptureApp?, state: CaptureState?, project: Project?, model: Model?, session: Session?, busy: Boolean,
        onDismiss: Function0<*>?, changed: Int, composer: Composer?, force: Int?,
    ) = FreeUploadDialogHost(
        app!!, state!!, project!!, model!!, session, busy, onDismiss as () -> Unit, composer!!, changed or 1,
    )
}
