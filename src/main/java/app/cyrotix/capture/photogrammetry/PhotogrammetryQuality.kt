/*
 * Quality presets, each pairing a label with size and count limits. Every limit rises from FAST
 * through BALANCED to HIGH.
 */
package app.cyrotix.capture.photogrammetry

enum class PhotogrammetryQuality(
    val label: String,
    val featureMaxSide: Int,
    val maxFeatures: Int,
    val denseMaxSide: Int,
    val maxDenseImages: Int
) {
    FAST("Ràpid (Camp)", 1024, 2400, 640, 24),
    BALANCED("Equilibrat", 1600, 4000, 960, 48),
    HIGH("Alta qualitat", 2048, 6000, 1280, 72)
}
