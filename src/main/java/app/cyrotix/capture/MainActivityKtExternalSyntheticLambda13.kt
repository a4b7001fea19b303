package app.cyrotix.capture

import androidx.compose.runtime.Composer
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.projects.Project

// Forwards the captured arguments together with the composer to MainActivityKt.
class `MainActivityKt$$ExternalSyntheticLambda13`(
    @JvmField val `f$0`: CaptureApp?,
    @JvmField val `f$1`: CaptureState?,
    @JvmField val `f$2`: Project?,
    @JvmField val `f$3`: Session?,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: String?,
    @JvmField val `f$6`: Int,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: Int?,
    @JvmField val `f$9`: Function0<*>?,
    @JvmField val `f$10`: Function1<*, *>?,
    @JvmField val `f$11`: String?,
    @JvmField val `f$12`: Function1<*, *>?,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * This has the same field layout as MainActivityKt$$ExternalSyntheticLambda1 but calls a
     * different MainActivityKt target, so the two are not interchangeable. Null passes either
     * cast, and other types throw.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return MainActivityKt.`$r8$lambda$mWmRLt5bzGZ_izh9rYH81URMs48`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, obj as Composer?, obj2 as Int?)
    }
}
