/*
 * Checks OverlapTracker's readings on frames cut from the Scenes world, each turned into a luma
 * frame through a SceneFrame. A tracker compares each read with its lastShot reference for
 * overlap, shift and correlation, and with the previous read for steadiness. The tests therefore
 * set lastShot directly and read each view twice to get a steady reading.
 */
package app.cyrotix.capture.capture

import android.graphics.Bitmap
import android.graphics.Color
import app.cyrotix.capture.stubs.camera.SceneFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverlapAnalysisTest {
    // Through an analysis frame, as the camera screen's analyzer does.
    private fun luma(bitmap: Bitmap) = SceneFrame(bitmap) {}.use { lumaFrame(it) }

    private fun OverlapTracker.readTwice(bitmap: Bitmap, mode: CaptureDriveMode = CaptureDriveMode.AUTO_OVERLAP): OverlapReading {
        // The first read only becomes the previous frame; the second, identical read is the one
        // that counts as steady.
        read(luma(bitmap), mode)
        return read(luma(bitmap), mode)
    }

    @Test
    fun shiftedCopiesGiveTheirOverlapAndZone() {
        val tracker = OverlapTracker()
        // With no lastShot set yet, the zone is FIRST_SHOT.
        assertEquals(OverlapZone.FIRST_SHOT, tracker.read(luma(Scenes.view(0)), CaptureDriveMode.AUTO_OVERLAP).zone)
        tracker.lastShot = luma(Scenes.view(0))

        val optimal = tracker.readTwice(Scenes.view(64, 24))
        // 72 is the shared area: (320 − 64)/320 × (240 − 24)/240 = 0.8 × 0.9. dxNorm and dyNorm
        // are the shifts over the frame size, 64/320 and 24/240.
        assertEquals(72, optimal.overlapPct)
        assertEquals(OverlapZone.OPTIMAL, optimal.zone)
        assertEquals(0.2f, optimal.dxNorm, 1e-4f)
        assertEquals(0.1f, optimal.dyNorm, 1e-4f)
        assertTrue(optimal.zncc > 0.95f && optimal.isSteady && optimal.shouldAutoShoot)

        // A moving camera, or a mode other than AUTO_OVERLAP, never shoots by itself.
        val moving = tracker.read(luma(Scenes.view(72, 24)), CaptureDriveMode.AUTO_OVERLAP)
        // The previous read was at x = 64, so x = 72 is an 8 px move and the reading is not
        // steady.
        assertFalse(moving.isSteady || moving.shouldAutoShoot)
        assertFalse(tracker.readTwice(Scenes.view(64, 24), CaptureDriveMode.MANUAL_FAST).shouldAutoShoot)

        // Shifts of 16 and 144 keep 95% and 55% of the width shared; at 240 the expected overlap
        // is 0.
        for ((x, expected) in listOf(16 to 95, 144 to 55, 240 to 0)) {
            val reading = tracker.readTwice(Scenes.view(x))
            assertEquals(expected, reading.overlapPct)
            assertEquals(overlapZone(expected), reading.zone)
            assertFalse(reading.shouldAutoShoot)
        }
        assertEquals(listOf(OverlapZone.TOO_HIGH, OverlapZone.MARGINAL, OverlapZone.TOO_LOW), listOf(95, 55, 0).map(::overlapZone))
    }

    @Test
    fun flatFrameIsLowTextureAndBlurredOneBlurry() {
        val tracker = OverlapTracker()
        tracker.lastShot = luma(Scenes.view(0))
        val flat = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // A uniform gray frame has no texture to match against.
        assertEquals(OverlapZone.LOW_TEXTURE, tracker.readTwice(flat).zone)
        // Same position as lastShot, but cut from a world blurred by 8 more pixels, so only the
        // sharpness changes.
        val blurred = tracker.readTwice(Scenes.view(0, from = Scenes.world(extraBlur = 8)))
        assertEquals(OverlapZone.BLURRY, blurred.zone)
        assertFalse(blurred.shouldAutoShoot)
    }
}
