/*
 * Runs the cloud-processing flow against CloudStandIn, started in each test's setup, with
 * WorkManager in test mode on a synchronous executor. Tests either drive the UI (sign-in, quote,
 * pause, cancel, payment, upload) after launching MainActivity through ActivityScenario, or run
 * CloudWorker directly on a job recorded the way the panel records it. drive() advances
 * WorkManager by meeting the constraints of enqueued work, and polls the job row until a condition
 * holds. The server account's credits and assets are then checked against what the app stored.
 */
package app.cyrotix.capture.cloud_processing

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.MainActivity
import app.cyrotix.capture.projects.MediaKind
import app.cyrotix.capture.projects.Model
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.projects.Scene
import app.cyrotix.capture.stubs.cloud.CloudStandIn
import app.cyrotix.capture.stubs.cloud.CloudStandIn.Companion.EMAIL
import app.cyrotix.capture.stubs.cloud.CloudStandIn.Companion.PASSWORD
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    /**
     * An empty rule, because each test sets up sessions and data before launching the activity
     * itself.
     */
    @get:Rule val ui = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<CaptureApp>()
    private val jobs get() = app.database.jobs()
    private val dao get() = app.database.projects()
    private lateinit var cloud: CloudStandIn
    private var screen: ActivityScenario<MainActivity>? = null
    /**
     * A fresh project id for each test instance keeps rows from different tests apart.
     */
    private val pid = UUID.randomUUID().toString()

    @Before fun start() {
        cloud = CloudStandIn.start(app)
        // The synchronous executor runs enqueued work on the calling thread once its constraints
        // are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After fun stop() {
        // The activity is closed before the server shuts down.
        screen?.close()
        cloud.shutdown()
    }

    private fun launch() { screen = ActivityScenario.launch(MainActivity::class.java) }

    private fun waitText(text: String) = ui.waitUntil(30_000) {
        // onAllNodes tolerates several matches, where onNode would fail.
        ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        ui.waitUntil(30_000) { ui.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo fails for nodes outside a scrollable container; runCatching ignores
        // that, and the click goes ahead anyway.
        ui.onNode(hasText(text) and isEnabled()).apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun signIn(password: String) {
        click("Inicia sessió")
        // The fields are found by their label text.
        ui.onNodeWithText("Correu electrònic").performTextReplacement(EMAIL)
        ui.onNodeWithText("Contrasenya").performTextReplacement(password)
        click("Entra")
    }

    /**
     * Signs in through the API and stores the session without touching the UI; app.cloud must be
     * non-null.
     */
    private fun signedIn() = app.cloud!!.signIn(EMAIL, PASSWORD).also { app.sessions.save(it) }

    /** Project "Masia" with [photos] camera photos (each a different gradient), taken as the camera saves them. */
    private fun project(photos: Int) = runBlocking {
        // The project's coordinates are later checked as copied into the result model.
        dao.insert(Project(pid, "Masia", Scene.TERRAIN, 1, latitude = 41.9, longitude = 3.1))
        repeat(photos) { i ->
            val pixels = IntArray(64 * 48) { (0xFF shl 24) or ((it % 64 * 4) shl 16) or ((it / 64 * 5) shl 8) or (i * 80) }
            // Red comes from x × 4 (up to 252), green from y × 5 (up to 235) and blue from i × 80;
            // for i up to 3, blue stays within a byte at 240.
            val file = File(app.cacheDir, "photo$i.jpg")
            file.outputStream().use { Bitmap.createBitmap(pixels, 64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // Saved through the app's storage, the same path camera photos take.
            app.storage.commit(pid, file, MediaKind.PHOTO, 1_000L + i, 1)
        }
    }

    /** Launches the app, opens "Masia" from its home card, then [section]. */
    private fun open(section: String) {
        launch()
        // The home list is scrolled until the card is composed.
        ui.waitUntil(30_000) { runCatching { ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Masia")) }.isSuccess }
        click("Masia")
        click(section)
    }

    /**
     * The !! fails if the row is missing.
     */
    private fun job(id: String) = runBlocking { jobs.get(id)!! }

    /** From the project's processing section: quote the selected photos, check the quote, confirm. */
    private fun quoteAndConfirm(vararg shown: String): CloudJob {
        open("Processament")
        // The button text counts the three selected photos that project(3) made.
        click("Demana pressupost (3 fotos)")
        waitText("Confirma el processament")
        shown.forEach { ui.onNodeWithText(it).assertExists() }
        click("Confirma i envia")
        // Confirming creates the job asynchronously; polling the signed-in owner's pending jobs
        // waits for it, and single() demands exactly one.
        ui.waitUntil(30_000) { runBlocking { jobs.pending(signedInOwner()) }.isNotEmpty() }
        return runBlocking { jobs.pending(signedInOwner()) }.single()
    }

    private fun signedInOwner() = app.sessions.load()!!.ownerKey

    /** Lets WorkManager run the job's work (network available) until [done] holds. */
    private fun drive(id: String, done: (CloudJob, List<WorkInfo.State>) -> Boolean): CloudJob {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // 120 seconds, in nanoseconds.
        val deadline = System.nanoTime() + 120_000_000_000L
        while (System.nanoTime() < deadline) {
            // The worker runs as unique work named after the job id.
            val works = WorkManager.getInstance(app).getWorkInfosForUniqueWork("capture-cloud-$id").get()
            if (done(job(id), works.map { it.state })) return job(id)
            // Enqueued work waits on its constraints; meeting them lets the synchronous executor
            // run it now, after which the loop checks again.
            works.filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            Thread.sleep(100)
            ui.waitForIdle()
        }
        // The message includes the job row, to show where it stalled.
        throw AssertionError("Job not done: ${job(id)}")
    }

    @Test fun signInShowsTheServerDetailThenTheAccountName() {
        launch()
        // With the wrong password the server's message appears and no session is stored.
        signIn("wrong")
        waitText("Correu o contrasenya incorrectes.")
        assertNull(app.sessions.load())
        // The form stays open, so only the password is replaced before retrying.
        ui.onNodeWithText("Contrasenya").performTextReplacement(PASSWORD)
        click("Entra")
        waitText("Sessió iniciada: Pilot CyroTix")
        assertEquals("Pilot CyroTix", app.sessions.load()?.display)
    }

    @Test fun sessionSurvivesARestartThenSignsOutAndBackIn() {
        launch()
        signIn(PASSWORD)
        waitText("Sessió iniciada: Pilot CyroTix")
        // Closing and relaunching the activity checks that the session is read back from storage.
        screen!!.close()
        launch()
        waitText("Sessió iniciada: Pilot CyroTix")
        val old = app.sessions.load()!!
        // Signing out must clear the stored session.
        click("Tanca la sessió")
        waitText("Inicia sessió")
        assertNull(app.sessions.load())
        // Revoked at the server too.
        assertEquals(401, (runCatching { app.cloud!!.projects(old) }.exceptionOrNull() as ApiFailure).code)
        signIn(PASSWORD)
        waitText("Sessió iniciada: Pilot CyroTix")
    }

    @Test fun cloudJobOnThreePhotosBringsItsResultModel() {
        signedIn()
        project(3)
        // 150 a job + 40 a photo + 10 a started MiB, against a wallet of 5000 credits.
        val job = quoteAndConfirm("Preu: 2,80 € (280 crèdits)", "Moneder: 50,00 €")
        // The job reaches DONE once the result is downloaded and stored as a model.
        drive(job.id) { j, _ -> j.control == JobControl.DONE }
        val model = runBlocking { dao.modelsSnapshot(pid) }.single()
        assertEquals("Masia · Resultat Cloud", model.name)
        assertEquals("splat", model.extension)
        assertEquals(3 * 256 * 32L, app.storage.file(model).length())
        // The model takes the project's coordinates.
        assertEquals(41.9, model.latitude!!, 0.0)
        waitText("Resultat aprovat i descarregat · 100%")
        // The quoted 280 credits are charged exactly once.
        assertEquals(5_000 - 280, cloud.account.credits)
    }

    @Test fun pausedJobSendsNothingUntilResumed() {
        signedIn()
        project(3)
        val job = quoteAndConfirm()
        // Pause is pressed before the test driver has let any work run.
        click("Pausa")
        ui.waitUntil(30_000) { job(job.id).control == JobControl.PAUSE }
        // With the job paused, the work finishes without creating a remote job or uploading any
        // bytes.
        val paused = drive(job.id) { _, works -> works.all { it.isFinished } }
        assertNull(paused.remoteId)
        assertEquals(0L, paused.uploaded)
        click("Reprèn")
        drive(job.id) { j, _ -> j.control == JobControl.DONE }
        assertEquals(1, runBlocking { dao.modelsSnapshot(pid) }.size)
    }

    @Test fun cancelledJobIsCancelledAtTheServerAndRefunded() {
        signedIn()
        project(3)
        val job = quoteAndConfirm()
        // Driven until the server has the job queued, by which time the charge has been made.
        drive(job.id) { j, _ -> j.remoteId != null && j.status == "En cua al servidor GPU" }
        assertEquals(5_000 - 280, cloud.account.credits)
        click("Cancel·la el treball")
        ui.waitUntil(30_000) { job(job.id).control == JobControl.CANCEL }
        // The worker carries the cancel to the server, and the credits return to 5000.
        val done = drive(job.id) { j, _ -> j.control == JobControl.DONE }
        assertEquals("Cancel·lat", done.status)
        assertEquals(5_000, cloud.account.credits)
        assertTrue(runBlocking { dao.modelsSnapshot(pid) }.isEmpty())
    }

    @Test fun unpaidJobOpensItsCheckoutAndGoesOnOncePaid() {
        signedIn()
        project(3)
        // 280 − 100 leaves 180 credits short; at 100 credits per euro, as "280 crèdits" = 2,80 €
        // shows, the confirmation asks for 1,80 €.
        cloud.account.credits = 100
        val job = quoteAndConfirm("Cal pagament amb Stripe: 1,80 €")
        // The worker pauses the job while payment is pending.
        drive(job.id) { j, _ -> j.control == JobControl.PAUSE }
        assertEquals("Pendent de pagament Stripe", job(job.id).status)
        click("Paga amb Stripe")
        // Checkout opens as a VIEW intent on the server's checkout page for the remote job.
        val checkout = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertEquals("${cloud.origin}/checkout/${job(job.id).remoteId}", checkout.dataString)
        // Crediting the account on the server before resuming lets the job continue.
        cloud.cloud.credit(cloud.account, 500)
        click("Reprèn")
        drive(job.id) { j, _ -> j.control == JobControl.DONE }
        assertEquals("Resultat aprovat i descarregat", job(job.id).status)
    }

    @Test fun freeUploadGoesToTheChosenProjectAndMosaic() {
        signedIn()
        project(0)
        val ply = "ply\nformat ascii 1.0\nelement vertex 2\nproperty float x\nproperty float y\nproperty float z\nend_header\n0 0 0\n1 1 1\n"
        // The byte count equals the text length because the PLY is ASCII.
        val model = Model("m1", pid, "Talús", "ply", bytes = ply.length.toLong(), createdAt = 1, role = "pointcloud")
        app.storage.file(model).writeText(ply)
        runBlocking { dao.insert(model) }
        open("Models")
        click("Puja a MyEarth (0 €)")
        // The cloud project and the mosaic are picked by the names the dialog shows.
        click("Pedrera Nord")
        click("Mosaic Costa Brava")
        click("Pujar")
        // After the upload, the button turns into the update action.
        waitText("Actualitza (0 €)")
        val uploaded = runBlocking { dao.modelsSnapshot(pid) }.single()
        assertEquals("prj-pedrera", uploaded.cloudProjectId)
        val asset = cloud.account.assets.single()
        assertEquals(uploaded.cloudAssetId, asset.getString("id"))
        assertEquals("mos-costa", asset.getString("mosaicId"))
        // The server keeps the SHA-256 the app computed for the stored file.
        assertEquals(fileSha256(app.storage.file(model)), asset.getString("sha256"))
    }

    /** A confirmed job on three photos, recorded as the cloud panel records it. */
    private fun recordedJob(): CloudJob {
        val session = signedIn()
        project(3)
        val photos = runBlocking { dao.selectedPhotos(pid) }
        // The manifest lists the selected photos, read from the app's storage.
        val manifest = makeManifest(photos) { app.storage.file(it) }
        val quote = app.cloud!!.quote(session, "gaussian-standard", manifest, "prj-can-roca")
        val payload = JSONObject().put("quoteId", quote.id).put("files", manifest).put("title", "Masia")
        // Total bytes are the sum of the selected photo sizes; upload progress is later compared
        // against this value.
        return CloudJob("j1", pid, session.ownerKey, payload.toString(), photos.sumOf { it.bytes }, 1)
            .also { runBlocking { jobs.insert(it) } }
    }

    /**
     * Runs the worker once in-process with the job id as input, outside WorkManager's scheduling.
     */
    private fun work(id: String) =
        runBlocking { TestListenableWorkerBuilder<CloudWorker>(app).setInputData(workDataOf("job" to id)).build().doWork() }

    @Test fun workerStopsWithoutRetryWhenTheSessionIsRevoked() {
        val job = recordedJob()
        cloud.cloud.revokeAll(cloud.account)
        // Success rather than retry: a revoked session stops the work instead of looping.
        assertEquals(Result.success(), work(job.id))
        assertEquals("Sessió caducada o accés denegat. Torna a iniciar sessió.", job(job.id).status)
        assertNull(job(job.id).remoteId)
    }

    @Test fun workerRetriesWhileTheServiceIsDownThenGoesOn() {
        val job = recordedJob()
        cloud.cloud.outage = 503
        // A 503 from the server gives retry and leaves the job in RUN.
        assertEquals(Result.retry(), work(job.id))
        assertEquals(JobControl.RUN, job(job.id).control)
        assertTrue(job(job.id).status.startsWith("Connexió"))
        cloud.cloud.outage = null
        // After recovery the worker creates the remote job and uploads everything, yet still
        // returns retry while the result is pending.
        assertEquals(Result.retry(), work(job.id))
        assertNotNull(job(job.id).remoteId)
        assertEquals(job.totalBytes, job(job.id).uploaded)
    }

    @Test fun workerRefusesAResultWhoseChecksumDiffers() {
        val job = recordedJob()
        cloud.cloud.corruptNextResult = true
        // Runs the worker up to six times and keeps the first result that is not retry; first()
        // throws if all six retry.
        val result = generateSequence { work(job.id) }.take(6).first { it != Result.retry() }
        assertEquals(Result.failure(), result)
        // The corrupt result pauses the job, and neither a model row nor a model file is kept.
        assertEquals(JobControl.PAUSE, job(job.id).control)
        assertTrue(runBlocking { dao.modelsSnapshot(pid) }.isEmpty())
        assertTrue(app.storage.models.listFiles()!!.isEmpty())
    }
}
