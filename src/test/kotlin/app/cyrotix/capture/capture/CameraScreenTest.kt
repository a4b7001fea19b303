/*
 * Tests the camera screen's capture modes under Robolectric, with StandInCamera.scene and
 * StandInCamera.video set by the tests before or while the screen runs. Each test inserts project
 * "p", grants camera, audio and location permissions, opens the camera from the card's add-capture
 * button, picks a mode and waits for its shutter to be enabled. Results are then read from the
 * DAO, where every capture must land in pass 1. In the automatic modes the tests change
 * StandInCamera.scene mid-run and use settle() so frames, and any shot they trigger, finish before
 * rows are counted.
 */
package app.cyrotix.capture.capture

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.MainActivity
import app.cyrotix.capture.projects.CaptureMedia
import app.cyrotix.capture.projects.MediaKind
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.projects.Scene
import app.cyrotix.capture.stubs.camera.StandInCamera
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as CaptureApp
    private val dao get() = app.database.projects()

    /** Opens the camera from the project card's add-capture (AUTO_OVERLAP), then picks [mode]. */
    private fun open(mode: CaptureDriveMode, shutter: String = "Fes una foto") {
        // Every test starts from the left edge of the same Scenes world; AUTO_OVERLAP later
        // measures shifted views against this one.
        StandInCamera.scene = Scenes.view(0)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        runBlocking { dao.insert(Project("p", "Pont", Scene.OBJECT, 1)) }
        val add = hasContentDescription("Afegeix captures")
        // The add-capture button sits on the project card in the lazy home list, so the card is
        // scrolled into composition first.
        rule.waitUntil(30_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(add) }.isSuccess }
        rule.onNode(add).performClick()
        // The mode's label may sit off screen, hence the scroll before the click.
        rule.onNodeWithText(mode.shortLabel).performScrollTo().performClick()
        // The shutter's description depends on the mode; video passes its start-recording label
        // instead of the photo one.
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithContentDescription(shutter).assertIsEnabled() }.isSuccess }
    }

    private fun media(count: Int): List<CaptureMedia> {
        // Polls until at least [count] rows exist; more are allowed, so callers that need an exact
        // count check it themselves.
        rule.waitUntil(30_000) { runBlocking { dao.mediaSnapshot("p") }.size >= count }
        return runBlocking { dao.mediaSnapshot("p") }.onEach { assertEquals(1, it.pass) }
    }

    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithText(text, substring = true).assertExists() }.isSuccess }

    /** Lets frames flow, and any shot they trigger reach the database. */
    private fun settle() = repeat(2) {
        // Frames arrive in real time on other threads, so a wall-clock pause is needed before
        // waitForIdle can pick up their effects.
        Thread.sleep(400)
        rule.waitForIdle()
    }

    @Test
    fun manualFastPhotoIsSavedWithTheDeviceLocation() {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.39; longitude = 2.17; time = 1 })
        open(CaptureDriveMode.MANUAL_FAST)
        rule.onNodeWithContentDescription("Fes una foto").performClick()
        val photo = media(1).single()
        assertEquals(MediaKind.PHOTO, photo.kind)
        // 320 is the width of a Scenes view, so the photo keeps the frame's size.
        assertEquals(320, photo.width)
        // The coordinates come from the simulated GPS fix, since the frame itself carries none.
        assertEquals(41.39, photo.gpsLatitude!!, 1e-4)
    }

    @Test
    fun autoOverlapShootsOnlyWhenTheOverlapIsOptimal() {
        open(CaptureDriveMode.AUTO_OVERLAP)
        waitForText("Primera foto")
        // The first shot is manual and becomes the reference that later views are measured
        // against.
        rule.onNodeWithContentDescription("Fes una foto").performClick()
        media(1)
        // A 240 px shift leaves only 80 of 320 columns shared, too little overlap to shoot.
        StandInCamera.scene = Scenes.view(240)
        waitForText("Massa poc solapament")
        settle()
        // Still one row: no shot was taken at that low overlap.
        assertEquals(1, runBlocking { dao.mediaSnapshot("p") }.size)
        // A 96 px shift leaves 224 of 320 columns shared; the screen takes this shot by itself, so
        // media(2) returns without any click.
        StandInCamera.scene = Scenes.view(96)
        media(2)
        // The new shot is now the reference, so the same view overlaps too much to shoot again.
        waitForText("Massa solapament")
        settle()
        assertEquals(2, runBlocking { dao.mediaSnapshot("p") }.size)
    }

    @Test
    fun intervalShootsByItself() {
        open(CaptureDriveMode.INTERVAL)
        // Two photos arrive with no click at all, which is what interval mode must do.
        assertTrue(media(2).all { it.kind == MediaKind.PHOTO })
    }

    @Test
    fun video3dgsRecordsTheClip() {
        val clip = File(app.cacheDir, "input.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        // The recorded clip comes from this file, so its size can be compared with the stored row.
        StandInCamera.video = clip
        open(CaptureDriveMode.VIDEO_3DGS, "Comença a gravar")
        rule.onNodeWithContentDescription("Comença a gravar").performClick()
        rule.onNodeWithContentDescription("Atura la gravació").performClick()
        val video = media(1).single()
        assertEquals(MediaKind.VIDEO, video.kind)
        // The stored size must equal the clip's 4096 bytes.
        assertEquals(clip.length(), video.bytes)
    }
}
