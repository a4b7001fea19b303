package app.cyrotix.capture.capture

// Lectura d'una trama analitzada: % de solapament (null si no n'hi ha), zona,
// desplaçament normalitzat [dxNorm]/[dyNorm], similitud [zncc], nitidesa,
// si la càmera està quieta ([isSteady]) i si cal auto-disparar ([shouldAutoShoot]).
data class OverlapReading(
    val overlapPct: Int?,
    val zone: OverlapZone,
    val dxNorm: Float = 0f,
    val dyNorm: Float = 0f,
    val zncc: Float = 0f,
    val sharpness: Double = 0.0,
    val isSteady: Boolean = true,
    val shouldAutoShoot: Boolean = false,
)
