/*
 * Room access layer for projects, their captured media and their models. Flow queries re-emit
 * whenever the tables they read change, while suspend queries return one-time snapshots or perform
 * single writes. A media row's selected flag is written by select and read back by selectedPhotos,
 * and projectStats gathers per-project counts for the cards.
 */
package app.cyrotix.capture.projects

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProjectsDao {
    /**
     * Newest project first.
     */
    @Query("SELECT * FROM projects ORDER BY createdAt DESC")
    fun projects(): Flow<List<Project>>

    /**
     * Null when no project has that id.
     */
    @Query("SELECT * FROM projects WHERE id = :id")
    suspend fun projectById(id: String): Project?

    @Insert
    suspend fun insert(project: Project)

    /**
     * The project's models go too, through the cascade declared on Model.
     */
    @Query("DELETE FROM projects WHERE id = :id")
    suspend fun deleteProject(id: String)

    /**
     * Overwrites every location field at once, so passing null clears it; title and scene stay
     * unchanged, and an unknown id changes nothing.
     */
    @Query("UPDATE projects SET description = :description, locationMode = :gpsEquipmentMode, latitude = :latitude, longitude = :longitude, horizontalAccuracy = :gpsAccuracyM, locationTime = :observedAt WHERE id = :id")
    suspend fun details(id: String, description: String, gpsEquipmentMode: String, latitude: Double?, longitude: Double?, gpsAccuracyM: Float?, observedAt: Long?)

    @Query("SELECT * FROM CaptureMedia WHERE projectId = :projectId ORDER BY capturedAt DESC")
    fun media(projectId: String): Flow<List<CaptureMedia>>

    @Query("SELECT * FROM CaptureMedia WHERE id = :id")
    suspend fun mediaById(id: String): CaptureMedia?

    @Query("SELECT * FROM CaptureMedia WHERE projectId = :projectId")
    suspend fun mediaSnapshot(projectId: String): List<CaptureMedia>

    /**
     * Unordered, unlike the models flow.
     */
    @Query("SELECT * FROM models WHERE projectId = :projectId")
    suspend fun modelsSnapshot(projectId: String): List<Model>

    /**
     * The default conflict strategy aborts, so a duplicate id throws.
     */
    @Insert
    suspend fun insert(media: CaptureMedia)

    @Query("DELETE FROM CaptureMedia WHERE id = :id")
    suspend fun deleteMedia(id: String)

    /**
     * Sets the flag that selectedPhotos filters on.
     */
    @Query("UPDATE CaptureMedia SET selected = :selected WHERE id = :id")
    suspend fun select(id: String, selected: Boolean)

    /**
     * Only photos whose selected flag is set, oldest capture first.
     */
    @Query("SELECT * FROM CaptureMedia WHERE projectId = :projectId AND selected = 1 AND kind = 'PHOTO' ORDER BY capturedAt ASC")
    suspend fun selectedPhotos(projectId: String): List<CaptureMedia>

    @Insert
    suspend fun insertFrames(media: List<CaptureMedia>)

    /**
     * A null owner returns all of the project's models; otherwise only rows with that exact owner,
     * newest first.
     */
    @Query("SELECT * FROM models WHERE projectId = :projectId AND (:owner IS NULL OR owner = :owner) ORDER BY createdAt DESC")
    fun models(projectId: String, owner: String?): Flow<List<Model>>

    @Insert
    suspend fun insert(model: Model)

    /** Model desat al núvol: guarda les seves identitats de núvol. */
    @Query("UPDATE models SET cloudAssetId = :assetId, cloudProjectId = :projectId WHERE id = :id")
    suspend fun markUploadedToCloud(id: String, assetId: String, projectId: String)

    @Query("DELETE FROM models WHERE id = :id")
    suspend fun deleteModel(id: String)

    /**
     * The LEFT JOIN keeps projects that have no media, with zero counts and null cover ids.
     * photoCount counts photos only (frames from videos too), videoCount the videos. gpsCount counts
     * only media with a latitude. Both cover ids come from the project's newest photo; the second
     * tells whether that photo is a frame from a video.
     */
    @Query(
        """
        SELECT
            p.id AS projectId,
            SUM(CASE WHEN m.kind = 'PHOTO' THEN 1 ELSE 0 END) AS photoCount,
            SUM(CASE WHEN m.kind = 'VIDEO' THEN 1 ELSE 0 END) AS videoCount,
            COUNT(m.gpsLatitude) AS gpsCount,
            (SELECT COUNT(*) FROM models WHERE projectId = p.id) AS modelCount,
            (SELECT id FROM CaptureMedia WHERE projectId = p.id AND kind = 'PHOTO' ORDER BY capturedAt DESC LIMIT 1) AS coverMediaId,
            (SELECT sourceVideoId FROM CaptureMedia WHERE projectId = p.id AND kind = 'PHOTO' ORDER BY capturedAt DESC LIMIT 1) AS coverSourceVideoId
        FROM projects p
        LEFT JOIN CaptureMedia m ON m.projectId = p.id
        GROUP BY p.id
        """
    )
    /**
     * modelCount comes from a subquery, so the media join cannot multiply it; for example three
     * photos, one video and two media with a latitude give 3, 1 and 2.
     */
    fun projectStats(): Flow<List<ProjectCardStats>>
}
