/*
 * Point density choices with a label and scale factor; MEDIUM is 1.0, LOW lower, HIGH higher.
 */
package app.cyrotix.capture.photogrammetry

enum class PointDensity(val label: String, val denseScale: Double) {
    LOW("Baixa", 0.72), MEDIUM("Mitjana", 1.0), HIGH("Alta", 1.28)
}
