package app.cyrotix.capture.projects

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A position typed in by hand for a project, kept as the seed for its georeferencing. */
@Entity(tableName = "ManualCoordinateSeed")
data class ManualCoordinateSeed(
    @PrimaryKey val projectId: String,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double? = null,
)
