package app.cyrotix.capture.cloud_processing

import androidx.room.Entity
import androidx.room.PrimaryKey

// L'estat d'un enviament, en local. És el mirall mínim de l'estat del servidor perquè
// la UI mostri el % i, si cal, l'enllaç de checkout.
@Entity(tableName = "CloudJob")
data class CloudJob(
    @PrimaryKey val id: String,
    val projectId: String,
    val owner: String,
    val payload: String,
    val totalBytes: Long,
    val createdAt: Long,
    val control: JobControl = JobControl.RUN,
    val status: String = "Confirmat",
    val remoteId: String? = null,       // id del treball al servidor un cop creat
    val uploaded: Long = 0,
    val percent: Int = 0,
    val finalCredits: Int? = null,
    val checkoutUrl: String? = null,
)
