/*
 * Checks the Room queries behind the home cards, photo selection, the model list and cloud jobs
 * against hand-inserted rows. The DAO is reached through the app's own database, so the tests
 * share its schema and its default setup. The last test builds a version-1 schema by hand in raw
 * SQLite and opens it with Room and MIGRATION_1_2 to check that the old rows survive and that the
 * new columns read back with their defaults.
 */
package app.cyrotix.capture.projects

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.cloud_processing.CloudJob
import app.cyrotix.capture.cloud_processing.JobControl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureDatabaseTest {
    private val app = ApplicationProvider.getApplicationContext<CaptureApp>()
    /**
     * A getter rather than a stored value, so each use goes back to `app.database` instead of
     * keeping a DAO captured at construction.
     */
    private val dao get() = app.database.projects()

    /**
     * Every row belongs to project "p"; the single `lat` argument fills both latitude and
     * longitude, and a null `lat` leaves the photo without GPS.
     */
    private fun media(id: String, kind: MediaKind, at: Long, selected: Boolean = true, lat: Double? = null, video: String? = null) =
        CaptureMedia(id, "p", kind, at, 10, 4, 3, 0, null, null, null, null, selected, 1,
            sourceVideoId = video, gpsLatitude = lat, gpsLongitude = lat)

    @Test
    fun statsCountPhotosAndVideosAndTakeTheNewestPhotoAsCover() = runBlocking {
        dao.insert(Project("p", "Pont", Scene.OBJECT, 1))
        dao.insert(media("a", MediaKind.PHOTO, 1, lat = 41.0))
        dao.insert(media("b", MediaKind.PHOTO, 2, selected = false))
        dao.insert(media("v", MediaKind.VIDEO, 3))
        dao.insert(media("f", MediaKind.PHOTO, 4, lat = 41.5, video = "v"))
        dao.insert(Project("q", "Buit", Scene.OBJECT, 2))
        // The stats are a Flow of rows for every project; the first emission is keyed by project
        // so that each card can be checked on its own.
        val stats = dao.projectStats().first().associateBy { it.projectId }
        // Photo "f", captured at 4, is the newest photo and becomes the cover even though it was
        // extracted from video "v", and the expected row pairs the two; the unselected photo "b"
        // still counts among the three photos.
        assertEquals(ProjectCardStats("p", 3, 1, 2, 0, "f", "v"), stats["p"])
        assertEquals(0, stats.getValue("q").photoCount)
        // A project with no media still gets a stats row, with zero photos and no cover.
        assertNull(stats.getValue("q").coverMediaId)
        // Only selected photos, oldest first.
        assertEquals(listOf("a", "f"), dao.selectedPhotos("p").map { it.id })
    }

    @Test
    fun modelsWithoutOwnerReturnsAllAndUploadIsMarked() = runBlocking {
        dao.insert(Project("p", "Pont", Scene.OBJECT, 1))
        dao.insert(Model("m1", "p", "a", "ply", owner = null, bytes = 1, createdAt = 1))
        dao.insert(Model("m2", "p", "b", "ply", owner = "x", bytes = 1, createdAt = 2))
        // A null owner applies no owner filter, and the list is newest first: m2 (createdAt 2)
        // comes before m1 (createdAt 1).
        assertEquals(listOf("m2", "m1"), dao.models("p", null).first().map { it.id })
        assertEquals(listOf("m2"), dao.models("p", "x").first().map { it.id })
        // Marking the upload only sets cloud identifiers on the given model; the local row is
        // kept.
        dao.markUploadedToCloud(id = "m1", assetId = "as-1", projectId = "cp-1")
        assertEquals("as-1", dao.modelsSnapshot("p").first { it.id == "m1" }.cloudAssetId)
    }

    @Test
    fun cloudJobIsPendingAndItsProgressIsReadBack() = runBlocking {
        val jobs = app.database.jobs()
        jobs.insert(CloudJob("j", "p", "o", "{}", 100, 1))
        jobs.insert(CloudJob("k", "p", "o", "{}", 100, 2, control = JobControl.PAUSE))
        // Job "k" carries the PAUSE control and is left out, so only "j" is pending for owner "o".
        assertEquals(listOf("j"), jobs.pending("o").map { it.id })
        jobs.progress("j", "Processant", 40, 7, "https://pay")
        val job = jobs.observe("p", "o").first().first { it.id == "j" }
        // One progress call writes the status, the percent (40), the final credits (7) and the
        // checkout URL together, and `observe` reads all of them back.
        assertEquals(listOf(40, 7), listOf(job.percent, job.finalCredits))
        assertEquals("https://pay", job.checkoutUrl)
    }

    @Test
    fun versionOneDatabaseKeepsItsRowsThroughMigration() = runBlocking {
        val file = app.getDatabasePath("v1.db").apply { parentFile!!.mkdirs() }
        // The version-1 tables and rows are written with plain SQLite so Room has to upgrade a
        // real file, not create a fresh schema.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE projects (id TEXT NOT NULL, title TEXT NOT NULL, scene TEXT NOT NULL, createdAt INTEGER NOT NULL, description TEXT NOT NULL, locationMode TEXT NOT NULL, latitude REAL, longitude REAL, horizontalAccuracy REAL, locationTime INTEGER, PRIMARY KEY(id))",
                "CREATE TABLE CaptureMedia (id TEXT NOT NULL, projectId TEXT NOT NULL, kind TEXT NOT NULL, capturedAt INTEGER NOT NULL, bytes INTEGER NOT NULL, width INTEGER, height INTEGER, orientation INTEGER, focalLengthMm REAL, durationMs INTEGER, sharpness REAL, fingerprint INTEGER, selected INTEGER NOT NULL, pass INTEGER, sourceVideoId TEXT, sourceTimeMs INTEGER, PRIMARY KEY(id), FOREIGN KEY(projectId) REFERENCES projects(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE INDEX index_CaptureMedia_projectId ON CaptureMedia (projectId)",
                "CREATE TABLE models (id TEXT NOT NULL, projectId TEXT NOT NULL, name TEXT NOT NULL, extension TEXT NOT NULL, owner TEXT, bytes INTEGER NOT NULL, createdAt INTEGER NOT NULL, PRIMARY KEY(id), FOREIGN KEY(projectId) REFERENCES projects(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE INDEX index_models_projectId ON models (projectId)",
                "CREATE TABLE ManualCoordinateSeed (projectId TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, altitude REAL, PRIMARY KEY(projectId))",
                "CREATE TABLE CloudJob (id TEXT NOT NULL, projectId TEXT NOT NULL, owner TEXT NOT NULL, payload TEXT NOT NULL, totalBytes INTEGER NOT NULL, createdAt INTEGER NOT NULL, control TEXT NOT NULL, status TEXT NOT NULL, remoteId TEXT, uploaded INTEGER NOT NULL, percent INTEGER NOT NULL, finalCredits INTEGER, PRIMARY KEY(id))",
                "INSERT INTO projects VALUES ('p', 'Vell', 'OBJECT', 1, '', 'LOCAL', NULL, NULL, NULL, NULL)",
                "INSERT INTO CaptureMedia VALUES ('a', 'p', 'PHOTO', 1, 10, 4, 3, 0, NULL, NULL, NULL, NULL, 1, 1, NULL, NULL)",
                "INSERT INTO models VALUES ('m', 'p', 'vell', 'ply', NULL, 5, 1)",
                "INSERT INTO CloudJob VALUES ('j', 'p', 'o', '{}', 1, 1, 'RUN', 'Confirmat', NULL, 0, 0, NULL)",
            ).forEach(db::execSQL)
            // Setting the user version to 1 makes Room treat the file as version 1 and run
            // MIGRATION_1_2 when it opens it.
            db.version = 1
        }
        // Only the 1→2 migration is registered, so the upgrade must succeed through that single
        // step.
        val migrated = Room.databaseBuilder(app, CaptureDatabase::class.java, "v1.db")
            .addMigrations(CaptureDatabase.MIGRATION_1_2).build()
        try {
            assertEquals("Vell", migrated.projects().projectById("p")!!.title)
            assertNull(migrated.projects().mediaById("a")!!.gpsLatitude)
            // A model from before the role column reads back with the role "gaussian", and the old
            // photo gets a null latitude.
            assertEquals("gaussian", migrated.projects().modelsSnapshot("p").single().role)
            assertNull(migrated.jobs().get("j")!!.checkoutUrl)
        } finally {
            // Closing the migrated instance releases the "v1.db" file even when an assertion
            // fails.
            migrated.close()
        }
    }
}
