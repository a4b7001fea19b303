package app.cyrotix.capture.projects

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Every timestamp is epoch milliseconds; [bytes] is file size. GPS and
 *  35mm-equivalent focal length are null when not known. */
@Entity(
    tableName = "CaptureMedia",
    foreignKeys = [
        ForeignKey(
            entity = Project::class,
            parentColumns = ["id"],
            childColumns = ["projectId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("projectId")],
)
/**
 * Deleting a Project cascades to its media rows. The projectId index keeps that cascade and
 * per-project queries from scanning the whole table. Fields added in version 2 default to null,
 * matching the nullable columns MIGRATION_1_2 adds.
 */
data class CaptureMedia(
    @PrimaryKey val id: String,
    val projectId: String,
    val kind: MediaKind,
    val capturedAt: Long,
    val bytes: Long,
    val width: Int?,
    val height: Int?,
    val orientation: Int?,
    /** Real focal length in mm, or null when unknown. */
    val focalLengthMm: Double?,
    val durationMs: Long?,
    /** Sharpness score (higher = sharper). */
    val sharpness: Double?,
    /** 64-bit image fingerprint. */
    val fingerprint: Long?,
    /** Whether this item is part of the selected subset. */
    val selected: Boolean,
    /** Capture-pass number, or null. */
    val pass: Int?,
    /** Set on frames extracted from a video: the owning video's id and the
     *  source timestamp in ms. */
    val sourceVideoId: String? = null,
    val sourceTimeMs: Long? = null,
    val gpsLatitude: Double? = null,
    val gpsLongitude: Double? = null,
    val gpsAltitude: Double? = null,
    /** 35mm-equivalent focal length, or null when unknown. */
    val focalLength35mm: Int? = null,
)
