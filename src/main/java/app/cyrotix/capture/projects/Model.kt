package app.cyrotix.capture.projects

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Un model 3D associat a un projecte.
 * El [projectId] apunta a un [Project];
 * s'esborra en cascada amb el projecte corresponent.
 */
@Entity(
    tableName = "models",
    foreignKeys = [
        ForeignKey(
            entity = Project::class,
            parentColumns = ["id"],
            childColumns = ["projectId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [
        Index("projectId"),
        Index("cloudAssetId"),
        Index("cloudProjectId"),
    ],
)
/**
 * Deleting the parent project also deletes its models through the foreign key. The projectId index
 * lets that cascade and the per-project queries find rows without scanning the whole table.
 */
data class Model(
    @PrimaryKey val id: String,
    val projectId: String,
    val name: String,
    val extension: String,
    val owner: String? = null,
    val bytes: Long,
    val createdAt: Long,
    /** "gaussian" | "mesh" | "dsm" | "pointcloud" | "orthophoto" — quin rol té el fitxer. */
    val role: String = "gaussian",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,
    /** Identitat de núvol un cop el model s'ha desat al núvol (asset_id). */
    val cloudAssetId: String? = null,
    /** Identitat de núvol un cop el model s'ha desat al núvol (project_id). */
    val cloudProjectId: String? = null,
) {
    /**
     * Any role other than the four listed, including the default "gaussian", shows the Gaussian
     * splat badge.
     */
    val roleBadge: String get() = when (role) {
        "mesh" -> "MALLA 3D TEXTURITZADA"
        "dsm" -> "MDS ELEVACIÓ GEOTIFF"
        "pointcloud" -> "NÚVOL DE PUNTS"
        "orthophoto" -> "ORTOFOTO GEOTIFF"
        else -> "3D GAUSSIAN SPLAT"
    }
}
