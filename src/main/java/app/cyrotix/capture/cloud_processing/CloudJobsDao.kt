/*
 * Room access to the locally stored CloudJob rows: insert writes whole rows, the queries read them
 * per owner, and the UPDATE methods change single columns by id.
 */
package app.cyrotix.capture.cloud_processing

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CloudJobsDao {
    /**
     * A row with an existing id is replaced as a whole, which resets any column the new object
     * leaves at its default.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(job: CloudJob)

    @Query("SELECT * FROM CloudJob WHERE projectId = :project AND owner = :owner ORDER BY createdAt DESC")
    fun observe(project: String, owner: String): Flow<List<CloudJob>>

    /**
     * Status must match one of three literal strings exactly to be excluded, so any other value,
     * including the default "Confirmat", counts as pending.
     */
    @Query("SELECT * FROM CloudJob WHERE owner = :owner AND status NOT IN ('Complete','failed','cancelled') ORDER BY createdAt")
    suspend fun pending(owner: String): List<CloudJob>

    @Query("SELECT * FROM CloudJob WHERE id = :id")
    suspend fun get(id: String): CloudJob?

    @Query("UPDATE CloudJob SET control = :control WHERE id = :id")
    suspend fun control(id: String, control: JobControl)

    @Query("UPDATE CloudJob SET remoteId = :remote WHERE id = :id")
    suspend fun remote(id: String, remote: String)

    @Query("UPDATE CloudJob SET uploaded = :bytes WHERE id = :id")
    suspend fun uploaded(id: String, bytes: Long)

    /**
     * COALESCE keeps the stored credits and checkout URL when null is passed, so updates without
     * them do not erase earlier values.
     */
    @Query("UPDATE CloudJob SET status = :status, percent = :percent, finalCredits = COALESCE(:credits, finalCredits), checkoutUrl = COALESCE(:checkoutUrl, checkoutUrl) WHERE id = :id")
    suspend fun progress(id: String, status: String, percent: Int, credits: Int?, checkoutUrl: String? = null)
}
