/*
 * Capture triggering modes, each paired with a short text label.
 */
package app.cyrotix.capture.capture

enum class CaptureDriveMode(val shortLabel: String) {
    AUTO_OVERLAP("Auto · Solap."),
    MANUAL_FAST("Manual ràpid"),
    INTERVAL("Cada 1,5 s"),
    VIDEO_3DGS("Vídeo 3DGS")
}
