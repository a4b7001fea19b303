package app.cyrotix.capture.projects

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Latitude, longitude, accuracy and locationTime default to null. ProjectsDao.details always
 * writes all of them together, so passing null clears them.
 */
@Entity(tableName = "projects")
data class Project(
    @PrimaryKey val id: String,
    val title: String,
    val scene: Scene,
    val createdAt: Long,
    val description: String = "",
    /** Mode d'ubicació del projecte; per defecte "LOCAL". */
    val locationMode: String = "LOCAL",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val horizontalAccuracy: Float? = null,
    /** Hora en què s'ha fixat la posició, o null si no n'hi ha. */
    val locationTime: Long? = null,
)
