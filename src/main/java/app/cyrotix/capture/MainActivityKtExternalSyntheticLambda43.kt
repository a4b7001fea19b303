package app.cyrotix.capture

import androidx.compose.runtime.Composer
import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.projects.Project

// Forwards the captured arguments together with the composer to MainActivityKt.
class `MainActivityKt$$ExternalSyntheticLambda43`(
    @JvmField val `f$0`: CaptureApp?,
    @JvmField val `f$1`: CaptureState?,
    @JvmField val `f$2`: Project?,
    @JvmField val `f$3`: Model?,
    @JvmField val `f$4`: Session?,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Function0<*>?,
    @JvmField val `f$7`: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The eight captured fields are passed in declaration order, then both arguments. Null passes
     * either cast, and any other type throws ClassCastException.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return MainActivityKt.`$r8$lambda$f8s0Lrm5lXszi3BKEvxgJDSmQdQ`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, obj as Composer?, obj2 as Int?)
    }
}
