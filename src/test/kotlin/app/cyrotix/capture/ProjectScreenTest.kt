/*
 * Exercises the project screen end to end under Robolectric. Each test puts project "p" into the
 * Room DAO, opens it from the home list and a section, answers system pickers through the shadow
 * activity, then checks the messages on screen and the rows and files the app stored. Gallery and
 * drone imports use the three generated JPEGs and the raw MP4 from captures(); the Models tests
 * import the ASCII PLY in ply and reach the viewer's WebView and its request interception. Helpers
 * must run in order: open before a section is used, and pick only right after the click that
 * starts a picker.
 */
package app.cyrotix.capture

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.exifinterface.media.ExifInterface
import app.cyrotix.capture.projects.MediaKind
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.projects.Scene
import java.io.File
import java.util.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class ProjectScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Read through the activity on each access, so it is valid only after the rule has launched
     * MainActivity.
     */
    private val app get() = rule.activity.application as CaptureApp
    private val dao get() = app.database.projects()
    /**
     * Source files for the pickers live here, in the cache directory, apart from the copies the
     * app keeps after import.
     */
    private val input by lazy { File(app.cacheDir, "input").apply { mkdirs() } }
    /**
     * Three vertices in ASCII PLY; the stored, served and exported bytes are all compared against
     * this exact text.
     */
    private val ply = "ply\nformat ascii 1.0\nelement vertex 3\nproperty float x\nproperty float y\nproperty float z\nend_header\n0 0 0\n1 0 0\n0 1 1\n"

    /** Opens the project from its home card, then the given section. */
    private fun open(section: String? = null) {
        // Id "p" is what every DAO query below uses.
        runBlocking { dao.insert(Project("p", "Pont", Scene.OBJECT, 1)) }
        // The home list is lazy, so the card is composed only after scrolling to it by index;
        // polling covers the time before the list appears.
        rule.waitUntil(30_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Pont")) }.isSuccess }
        rule.onNodeWithText("Pont").performClick()
        section?.let { rule.onNodeWithText(it).performClick() }
    }

    private fun waitText(text: String) =
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithText(text, substring = true).assertExists() }.isSuccess }

    /** An action's message comes just before it ends, and its buttons stay off until then. */
    private fun waitEnabled(text: String) =
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithText(text).assertIsEnabled() }.isSuccess }

    /** Answers the system picker the screen just opened. */
    private fun pick(result: Intent) {
        // waitForIdle lets the click's work finish so the picker launch has been recorded before
        // it is read.
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // nextStartedActivityForResult consumes the recorded launch, so each pick answers exactly
        // one launch, and the result goes back to the request that made it.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    /** Random 20 px gray blocks; the dot makes a near-identical copy. EXIF time 10:00:0[second]. */
    private fun jpeg(name: String, seed: Long, dot: Boolean, second: Int, gps: Boolean): File {
        val random = Random(seed)
        val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        // 16 columns by 12 rows of 20 px squares; the same seed yields the same grays, so a.jpg
        // and b.jpg share every block.
        for (y in 0 until 240 step 20) for (x in 0 until 320 step 20) {
            paint.color = random.nextInt(256).let { Color.rgb(it, it, it) }
            canvas.drawRect(x.toFloat(), y.toFloat(), x + 20f, y + 20f, paint)
        }
        // One red pixel makes b.jpg a separate file that differs from a.jpg at a single point.
        if (dot) bitmap.setPixel(5, 5, Color.RED)
        val file = File(input, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        ExifInterface(file).apply {
            // [second] is written as one digit after "0", so it must lie between 0 and 9 for the
            // EXIF time to stay valid.
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 10:00:0$second")
            if (gps) setLatLong(41.38, 2.17)
            saveAttributes()
        }
        return file
    }

    /** Three JPEGs (two with GPS, two near-identical) and an MP4. */
    private fun captures() = listOf(
        jpeg("a.jpg", 1, false, 0, true),
        jpeg("b.jpg", 1, true, 1, false),
        jpeg("c.jpg", 2, false, 2, true),
        File(input, "walk.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) },
    )

    private fun importFromGallery() {
        // a.jpg becomes the first clip item and the rest are appended, which is the shape a
        // multi-select result arrives in.
        val uris = captures().map(Uri::fromFile)
        rule.onNodeWithText("Galeria").performScrollTo().performClick()
        pick(Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        })
        // The message alone comes before the import ends; waiting for the button to re-enable
        // ensures the rows are written before the caller reads them.
        waitText("4 fitxers importats al projecte.")
        waitEnabled("Galeria")
    }

    private fun importModel() {
        open("Models")
        rule.onNodeWithText("ACCEDIR ALS MEUS MODELS").performClick()
        // The file name without its extension becomes the model name, hence "nuvol" in the tests
        // below.
        pick(Intent().setData(Uri.fromFile(File(input, "nuvol.ply").apply { writeText(ply) })))
        waitText("Model importat al projecte.")
        waitEnabled("ACCEDIR ALS MEUS MODELS")
    }

    private fun openViewer(): WebView {
        importModel()
        rule.onNodeWithText("nuvol").performClick()
        // The viewer's WebView is an Android view, not a Compose node, so it is found by walking
        // the window's view tree.
        rule.waitUntil(30_000) { webView(rule.activity.window.decorView) != null }
        return webView(rule.activity.window.decorView)!!
    }

    /**
     * Depth-first search that returns the first WebView found, or null when the tree has none.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    /**
     * single() fails unless exactly one model row exists for "p".
     */
    private fun model() = runBlocking { dao.modelsSnapshot("p") }.single()

    @Test
    fun galleryPhotosAndVideoGoToTheActivePass() {
        open()
        importFromGallery()
        val rows = runBlocking { dao.mediaSnapshot("p") }
        // The four picked files split into 3 photos and 1 video, and all of them land in pass 1
        // because no other pass was chosen.
        assertEquals(mapOf(MediaKind.PHOTO to 3, MediaKind.VIDEO to 1), rows.groupingBy { it.kind }.eachCount())
        assertTrue(rows.all { it.pass == 1 })
        // Only a.jpg and c.jpg carry GPS tags.
        assertEquals(2, rows.count { it.gpsLatitude != null })
    }

    @Test
    fun droneFolderIsImportedIntoTheChosenPass() {
        val folder = File(input, "DCIM").apply { mkdirs() }
        // captures() writes into input; renameTo moves the files so DCIM holds exactly the four of
        // them.
        captures().forEach { it.renameTo(File(folder, it.name)) }
        open()
        // Pass 2 is chosen before the import, which is what the final check relies on.
        rule.onNodeWithText("Passada 2").performClick()
        rule.onNodeWithText("Carpeta / SD dron").performScrollTo().performClick()
        pick(Intent().setData(Uri.fromFile(folder)))
        waitText("Importats 3 fotos i 1 vídeos (2 amb GPS EXIF).")
        assertTrue(runBlocking { dao.mediaSnapshot("p") }.all { it.pass == 2 })
    }

    @Test
    fun reviewShowsTheSummaryAndDropsTheDuplicate() {
        open()
        importFromGallery()
        rule.onNodeWithText("Revisió").performClick()
        // 3/3 because all three photos start out selected.
        waitText("3/3")
        rule.onNodeWithText("Seleccionades").assertExists()
        rule.onNodeWithText("Amb GPS EXIF").assertExists()
        // The GPS figure: two photos.
        rule.onNodeWithText("2").assertExists()
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Similar"))
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Treure duplicats"))
        // b.jpg is the only near copy, of a.jpg, so one photo is deselected and 3/3 becomes 2/3.
        rule.onNodeWithText("Treure duplicats").performClick()
        waitText("2/3")
        val photos = runBlocking { dao.mediaSnapshot("p") }.filter { it.kind == MediaKind.PHOTO }
        assertEquals(1, photos.count { !it.selected })
    }

    @Test
    fun framesAreExtractedFromTheVideoEverySecond() {
        open()
        importFromGallery()
        val video = runBlocking { dao.mediaSnapshot("p") }.single { it.kind == MediaKind.VIDEO }
        // Robolectric's decoder gives the frames made here for the stored video.
        val path = app.storage.file(video).path
        // A 2500 ms duration with a 1.0 s step gives samples at 0, 1000 and 2000 ms; 3000 ms would
        // fall past the end, hence three frames.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500")
        for (second in 0..2) {
            // Frame times here are in microseconds, so second 2 maps to 2 000 000.
            ShadowMediaMetadataRetriever.addFrame(path, second * 1_000_000L, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888))
        }
        rule.onNodeWithText("Revisió").performClick()
        // The frames section sits further down the lazy review list and has to be scrolled to
        // before it can be clicked.
        rule.waitUntil(30_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Fotogrames")) }.isSuccess }
        rule.onNodeWithText("Fotogrames").performClick()
        rule.onNodeWithText("1.0 s").performClick()
        rule.onNodeWithText("Extreure fotogrames").performClick()
        waitText("3 fotogrames extrets")
        // Extracted frames are media rows of their own; they point back to the video by id and
        // carry their time in milliseconds.
        val frames = runBlocking { dao.mediaSnapshot("p") }.filter { it.sourceVideoId == video.id }
        assertEquals(listOf(0L, 1000L, 2000L), frames.mapNotNull { it.sourceTimeMs }.sorted())
    }

    @Test
    fun detailsSaveTheDescriptionAndTheDevicePosition() {
        // With the permission granted, the GPS provider on and a simulated fix, the screen can
        // read the device position without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.5; longitude = 2.25; accuracy = 4f; time = 7 })
        open("Detalls")
        rule.onNode(hasSetTextAction()).performTextReplacement("Pont romànic, cara nord")
        rule.onNodeWithText("Posició del dispositiu").performScrollTo().performClick()
        // The fix is shown with six decimals and the accuracy in whole metres.
        waitText("41.500000, 2.250000 ±4 m")
        rule.onNodeWithText("Desa els detalls").performScrollTo().performClick()
        waitText("Detalls del projecte desats.")
        val saved = runBlocking { dao.projectById("p") }!!
        // Taking the device position stores locationMode "LOCAL" together with the coordinates and
        // the accuracy.
        assertEquals(listOf<Any?>("Pont romànic, cara nord", "LOCAL", 41.5, 2.25, 4f), listOf(saved.description, saved.locationMode, saved.latitude, saved.longitude, saved.horizontalAccuracy))
    }

    @Test
    fun pointCloudIsImportedAsAModel() {
        importModel()
        rule.onNodeWithText("NÚVOL DE PUNTS").assertExists()
        assertEquals(listOf("nuvol", "ply", "pointcloud"), model().let { listOf(it.name, it.extension, it.role) })
        // app.storage.file maps the model row to its stored copy, which must hold the picked text
        // unchanged.
        assertEquals(ply, app.storage.file(model()).readText())
    }

    @Test
    fun viewerLoadsTheStandInPageWithTheModel() {
        val web = openViewer()
        // The page load can come after the WebView is attached, so the URL is polled.
        rule.waitUntil(30_000) { shadowOf(web).lastLoadedUrl != null }
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("https://appassets.androidplatform.net/assets/viewer/index.html?format=ply&role=pointcloud", url)
        // Calls the page's WebViewClient directly with a minimal GET request, as WebView does for
        // each resource; the !! fails the test if an address is not served.
        fun get(address: String) = shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(address)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })!!
        // The chain checked is page, then bundle.js, then /model/scene.<extension>; the last
        // request must return the imported PLY bytes.
        assertTrue(get(url).data.readBytes().decodeToString().contains("bundle.js"))
        assertTrue(get("https://appassets.androidplatform.net/assets/viewer/bundle.js").data.readBytes().decodeToString().contains("/model/scene."))
        assertEquals(ply, get("https://appassets.androidplatform.net/model/scene.ply").data.readBytes().decodeToString())
    }

    @Test
    fun exportWritesTheModelWhereThePickerSays() {
        openViewer()
        val target = File(input, "exportat.ply")
        rule.onNodeWithText("Exportar").performClick()
        // The picker's answer is the destination URI, and the model's bytes must end up in that
        // file.
        pick(Intent().setData(Uri.fromFile(target)))
        waitText("Fitxer exportat correctament.")
        assertEquals(ply, target.readText())
    }

    @Test
    fun shareSendsAContentUriOfTheModel() {
        openViewer()
        rule.onNodeWithContentDescription("Compartir").performClick()
        // Sharing starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent carrying the
        // model's URI.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "content", "app.cyrotix.capture.files"), listOf(send.action, uri.scheme, uri.authority))
        // Reading the content URI through the resolver must yield the exact model bytes.
        assertArrayEquals(ply.toByteArray(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun deleteRemovesTheModelAndItsFileAfterConfirmation() {
        importModel()
        // The file is resolved before deletion, because model() needs the row that deletion
        // removes.
        val file = app.storage.file(model())
        rule.onNodeWithContentDescription("Elimina el model").performClick()
        // This second click confirms in the dialog.
        rule.onNodeWithText("Elimina").performClick()
        waitText("Actiu eliminat.")
        assertTrue(runBlocking { dao.modelsSnapshot("p") }.isEmpty())
        assertFalse(file.exists())
    }
}
