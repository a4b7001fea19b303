// Stand-in for the part of the Android host that binds services: on a device the system binds
// Room's MultiInstanceInvalidationService (declared in the manifest) when CaptureApp's database
// enables multi-instance invalidation. Robolectric answers bindService with a null component and
// binder unless told which service answers, so this shadow of Application (registered in
// robolectric.properties) hands it the real service's binder when the application is created.
package app.cyrotix.capture.stubs.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.room.MultiInstanceInvalidationService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplication

@Implements(Application::class)
class HostServiceBinding : ShadowApplication() {
    @Implementation
    protected fun onCreate() {
        val service = MultiInstanceInvalidationService()
        setComponentNameAndServiceForBindService(
            ComponentName("app.cyrotix.capture", MultiInstanceInvalidationService::class.java.name),
            service.onBind(Intent()),
        )
    }
}
