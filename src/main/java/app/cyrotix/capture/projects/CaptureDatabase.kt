/*
 * Room database over projects, captured media, models, manual coordinate seeds and cloud jobs,
 * with DAOs for projects and cloud jobs. It is at schema version 2, and the companion migration
 * upgrades version 1 files in place with ALTER TABLE so existing rows survive. Room runs
 * MIGRATION_1_2 only if it is passed to the database builder.
 */
package app.cyrotix.capture.projects

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.cyrotix.capture.cloud_processing.CloudJob
import app.cyrotix.capture.cloud_processing.CloudJobsDao

@Database(
    entities = [
        Project::class,
        CaptureMedia::class,
        Model::class,
        ManualCoordinateSeed::class,
        CloudJob::class,
    ],
    version = 2,
    exportSchema = true,
)
abstract class CaptureDatabase : RoomDatabase() {
    abstract fun projects(): ProjectsDao

    abstract fun jobs(): CloudJobsDao

    companion object {
        // Adds GPS and 35mm focal length to media, role, location and cloud ids
        // to models, and a checkout URL to cloud jobs.
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The new columns are nullable with no default, so rows that already exist read
                // them back as null.
                db.execSQL("ALTER TABLE CaptureMedia ADD COLUMN gpsLatitude REAL")
                db.execSQL("ALTER TABLE CaptureMedia ADD COLUMN gpsLongitude REAL")
                db.execSQL("ALTER TABLE CaptureMedia ADD COLUMN gpsAltitude REAL")
                db.execSQL("ALTER TABLE CaptureMedia ADD COLUMN focalLength35mm INTEGER")
                // SQLite requires a DEFAULT when adding a NOT NULL column, so existing models get
                // the role 'gaussian'.
                db.execSQL("ALTER TABLE models ADD COLUMN role TEXT NOT NULL DEFAULT 'gaussian'")
                db.execSQL("ALTER TABLE models ADD COLUMN latitude REAL")
                db.execSQL("ALTER TABLE models ADD COLUMN longitude REAL")
                db.execSQL("ALTER TABLE models ADD COLUMN altitude REAL")
                db.execSQL("ALTER TABLE models ADD COLUMN cloudAssetId TEXT")
                db.execSQL("ALTER TABLE models ADD COLUMN cloudProjectId TEXT")
                // Room checks the migrated schema against the entities, so these index names must
                // match Room's index_table_column naming or opening the database fails.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_models_cloudAssetId` ON `models` (`cloudAssetId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_models_cloudProjectId` ON `models` (`cloudProjectId`)")
                db.execSQL("ALTER TABLE CloudJob ADD COLUMN checkoutUrl TEXT")
            }
        }
    }
}
