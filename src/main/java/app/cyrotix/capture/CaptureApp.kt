package app.cyrotix.capture

import android.app.Application
import androidx.room.Room
import app.cyrotix.capture.authentication.Sessions
import app.cyrotix.capture.cloud_processing.CloudApi
import app.cyrotix.capture.projects.CaptureDatabase
import app.cyrotix.capture.projects.CaptureStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class CaptureApp : Application() {
    val database: CaptureDatabase by lazy {
        // Downgrades wipe the database instead of failing, and multi-instance invalidation lets
        // Room observers in other processes see writes.
        Room.databaseBuilder(this, CaptureDatabase::class.java, "capture.db")
            .addMigrations(CaptureDatabase.MIGRATION_1_2)
            .fallbackToDestructiveMigrationOnDowngrade()
            .enableMultiInstanceInvalidation()
            .build()
    }

    val storage: CaptureStorage by lazy {
        CaptureStorage(this, database.projects())
    }

    val sessions: Sessions by lazy { Sessions(this) }

    /**
     * Null when the URL is blank, so callers must handle having no cloud service. The origin comes
     * from the [CLOUD_ORIGIN] setting when one is saved, else the service's own address.
     */
    val cloud: CloudApi? by lazy {
        (getSharedPreferences(SETTINGS, MODE_PRIVATE).getString(CLOUD_ORIGIN, null)
            ?: "https://service.example")
            .takeIf(String::isNotBlank)
            ?.let(::CloudApi)
    }

    /** Long-lived background work not owned by any screen. */
    val ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        /** The app's settings (SharedPreferences name) and the key of the cloud origin in it. */
        const val SETTINGS = "capture-settings"
        const val CLOUD_ORIGIN = "cloud-origin"
    }
}
