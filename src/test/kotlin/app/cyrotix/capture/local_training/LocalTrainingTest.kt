/*
 * Exercises the on-device training paths end to end under Robolectric. Runs are started through
 * the same entry points the UI uses, and then the requested services are served by hand in the
 * order the app asks for them: the photogrammetry service poses the photos and the Brush service
 * trains. Other tests cover the refusals: cancelling a run, having too few photos, unsafe or thin
 * archives, and a device that fails the budget. Results are read back from the model rows, the run
 * records and the stored files.
 */
package app.cyrotix.capture.local_training

import android.net.Uri
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.runtime.mutableIntStateOf
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.local_training.Local.app
import app.cyrotix.capture.photogrammetry.GaussianLocalOptions
import app.cyrotix.capture.photogrammetry.PhotogrammetryOptions
import app.cyrotix.capture.photogrammetry.PhotogrammetryRuns
import app.cyrotix.capture.photogrammetry.PhotogrammetryService
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.projects.Scene
import app.cyrotix.capture.viewer.ModelFiles
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalTrainingTest {
    /**
     * Run records live in the app's storage, so a fresh PhotogrammetryRuns built on the same app
     * sees runs started by the code under test.
     */
    private val photoRuns = PhotogrammetryRuns(app)

    /**
     * The archive is written into the cache directory, and `use` closes the stream so the ZIP's
     * central directory is written before any reader opens it.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>) = File.createTempFile("dataset", ".zip", app.cacheDir).also { file ->
        ZipOutputStream(file.outputStream()).use { out -> entries.forEach { (name, bytes) -> out.putNextEntry(ZipEntry(name)); out.write(bytes) } }
    }

    /** A COLMAP text model of three cameras one unit apart along x, with their images. */
    private fun colmapZip() = zip(
        "sparse/0/cameras.txt" to "1 PINHOLE 320 240 260 260 160 120\n".toByteArray(),
        "sparse/0/images.txt" to (1..3).joinToString("") { "$it 1 0 0 0 ${-it} 0 0 1 v$it.jpg\n\n" }.toByteArray(),
        *Array(3) { "images/v${it + 1}.jpg" to Local.jpeg(it) },
    )

    /**
     * A run counts as ended once the latest record for the project stops being active, whatever
     * stage text it ended on.
     */
    private fun photogrammetryEnd(project: Project) = Local.waitFor("the end of the run") { photoRuns.latest(project.id)?.takeUnless { it.active } }

    @Test
    fun gaussianFromCapturesIsPosedNativelyThenTrainedByBrush() {
        Local.device()
        val project = Local.project(4, Scene.OBJECT)
        // Only 300 iterations keep the training short; the start records a run and asks for the
        // photogrammetry service, which must pose the captures before anything is trained.
        runBlocking { LocalGaussianStart(photoRuns, project, GaussianLocalOptions(iterations = 300)).invoke() }
        Local.serve(PhotogrammetryService::class.java)
        // The Brush service is served second because its start is only requested once posing has
        // finished; `serve` waits for that intent.
        Local.serve(BrushTrainingService::class.java)
        val model = Local.waitFor("the splat model") { Local.models(project).singleOrNull() }
        assertEquals("gaussian", model.role)
        // The model name ends with the engine label and the splat count, and that count must match
        // what the PLY checker reads back from the file.
        assertTrue(model.name, model.name.endsWith("Brush Vulkan (256 splats)"))
        assertEquals(256, ModelFiles.verify(app.storage.file(model), "ply"))
    }

    @Test
    fun colmapZipWithThreeImagesTrainsIntoAGaussianModel() {
        Local.device()
        val project = Local.project(0)
        // This is the callback the training panel runs when a file has been picked; the first
        // state value, 300, is the iteration count that reappears in the final stage text below.
        LocalTrainingPanelUriCallback(CaptureState(), app, LocalRuns(app), project, mutableIntStateOf(300), mutableIntStateOf(10_000), mutableIntStateOf(480))
            .invoke(Uri.fromFile(colmapZip()))
        Local.serve(BrushTrainingService::class.java)
        val model = Local.waitFor("the splat model") { Local.models(project).singleOrNull() }
        // The archive's three cameras follow COLMAP's text format: identity rotations with
        // translation (-i, 0, 0) put camera i's centre at (i, 0, 0), and the empty line after each
        // image is its empty 2D-point list.
        assertEquals(3, ModelFiles.verify(app.storage.file(model), "ply"))
        // The model row can appear before the run record reaches its closing stage, so this wait
        // is separate.
        Local.waitFor("the final stage") { LocalRuns(app).latest(project.id)?.stage?.takeIf { it == "Gaussian Splat desat (300 iteracions)" } }
    }

    @Test
    fun cancelStopsAPhotogrammetryRun() {
        Local.device()
        val project = Local.project(4)
        runBlocking { PhotogrammetryStart(photoRuns, project, PhotogrammetryOptions()).invoke() }
        // Room's queries wait at a gate, so the run cannot reach the engine before the cancel arrives.
        val gate = CountDownLatch(1)
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            // Each disk-IO task first waits on the latch and then runs, so every Room query stays
            // parked until the latch is released.
            override fun executeOnDiskIO(runnable: Runnable) = super.executeOnDiskIO { gate.await(); runnable.run() }
        })
        try {
            val service = Local.serve(PhotogrammetryService::class.java)
            // Cancelling while the service is stuck behind the gate means that the cancel is
            // already recorded when the run's first query is let through.
            photoRuns.cancel(project.id, photoRuns.latest(project.id)!!.id)
            // The cancel asks for the service again; delivering that intent as start id 2 to the
            // same instance gives the service the start it would receive from the system.
            service.get().onStartCommand(Local.next(PhotogrammetryService::class.java), 0, 2)
        } finally {
            gate.countDown()
            // Releasing the latch before restoring the executor lets parked queries finish, and a
            // null delegate returns Room to its default executor so later tests are not gated.
            ArchTaskExecutor.getInstance().setDelegate(null)
        }
        assertEquals("Reconstrucció cancel·lada.", photogrammetryEnd(project).stage)
        assertTrue(Local.models(project).isEmpty())
    }

    @Test
    fun photogrammetryNeedsThreeSelectedPhotos() {
        Local.device()
        val project = Local.project(2)
        runBlocking { PhotogrammetryStart(photoRuns, project, PhotogrammetryOptions()).invoke() }
        Local.serve(PhotogrammetryService::class.java)
        // With only two selected photos, the run ends at once on the refusal text and never
        // reaches the engine.
        assertEquals("Selecciona com a mínim 3 fotografies per iniciar la reconstrucció.", photogrammetryEnd(project).stage)
    }

    @Test
    fun archivesNeedSafePathsAndACalibratedDatasetOfTwoOrMoreImages() {
        val image = Local.jpeg(0)
        // The `../` entry alone makes this archive fail; its other entries would otherwise be a
        // complete COLMAP layout.
        val traversal = zip("../cameras.txt" to image, "images.txt" to image, "a.jpg" to image, "b.jpg" to image)
        assertEquals("Ruta ZIP invàlida.", assertThrows(IllegalArgumentException::class.java) { validateArchive(traversal) }.message)
        val oneImage = zip("cameras.txt" to image, "images.txt" to image, "a.jpg" to image)
        assertEquals("Cal un ZIP COLMAP o Nerfstudio amb entre 2 i 250 imatges calibrades.",
            assertThrows(IllegalArgumentException::class.java) { validateArchive(oneImage) }.message)
        // A Nerfstudio `transforms.json` with two PNG images is accepted; passing means nothing is
        // thrown.
        validateArchive(zip("transforms.json" to "{}".toByteArray(), "a.png" to image, "b.png" to image))
    }

    @Test
    fun budgetRefusesOtherAbisAndLowBatteryBeforeCopyingAnything() {
        val project = Local.project(0)
        val dataset = Uri.fromFile(colmapZip())
        // The project and archive are created before the device facts are changed, so only
        // `prepare` sees the x86_64 ABI.
        Local.device(abi = "x86_64")
        assertEquals("Cal un dispositiu Android 12+ ARM64 amb Vulkan per al motor GPU Brush.",
            assertThrows(IllegalStateException::class.java) { LocalRuns(app).prepare(project.id, dataset) }.message)
        // Calling `device` again restores the default arm64 ABI, which leaves low battery (14) as
        // the only failing check.
        Local.device(battery = 14)
        assertEquals("Bateria massa baixa per entrenar.",
            assertThrows(IllegalStateException::class.java) { LocalRuns(app).prepare(project.id, dataset) }.message)
        // While training, 10 % is still enough.
        verifyBudget(app, initial = false)
        // Both refusals happen before any dataset is copied, so the brush working folder never
        // comes into existence.
        assertFalse(File(app.filesDir, "brush").exists())
    }
}
