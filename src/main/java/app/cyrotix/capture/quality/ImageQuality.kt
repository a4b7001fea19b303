package app.cyrotix.capture.quality

/** Result of an image-quality analysis.
 *
 *  sharpness is the variance of a 3×3 Laplacian high-pass response. Low values indicate a
 *  smeared or practically uniform image. fingerprint is a 64-bit dHash of horizontal gradient
 *  directions.
 */
data class ImageQuality(
    val sharpness: Double,
    val fingerprint: Long,
)
