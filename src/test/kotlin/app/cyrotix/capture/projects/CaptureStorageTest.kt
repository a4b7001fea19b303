/*
 * Tests how captured and imported media reach the app's storage and rows. Files are built in a
 * cache folder: striped bitmaps saved as JPEG with chosen EXIF tags, a small ASCII PLY, and a fake
 * video. They then go through commit, folder import, frame extraction, model import and export,
 * and project deletion. Each test checks three things: the stored file, the columns read back from
 * it, and the user message or error text. A failing import must leave no row and no model file
 * behind.
 */
package app.cyrotix.capture.projects

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import app.cyrotix.capture.CaptureApp
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.exportModelFile
import app.cyrotix.capture.importFolderFromSd
import app.cyrotix.capture.importModelAsset
import app.cyrotix.capture.quality.Quality
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class CaptureStorageTest {
    private val app = ApplicationProvider.getApplicationContext<CaptureApp>()
    private val dao get() = app.database.projects()
    /**
     * A CaptureState is where import and export functions publish their message and transfer
     * banner text, which the tests then read.
     */
    private val state = CaptureState()
    /**
     * Every source file is made under the cache's `input` folder, so committing or importing moves
     * or copies it out of that folder.
     */
    private val input = File(app.cacheDir, "input").apply { mkdirs() }

    private fun project(id: String = "p") = Project(id, "Pont", Scene.DRONE_AERIAL, 1).also { runBlocking { dao.insert(it) } }

    /** A striped picture, so that it has edges to measure. */
    private fun picture(width: Int, height: Int, stripe: Int = 20): Bitmap =
        Bitmap.createBitmap(IntArray(width * height) { i ->
            if ((i % width / stripe + i / width / stripe) % 2 == 0) Color.BLACK else Color.WHITE
        }, width, height, Bitmap.Config.ARGB_8888)

    /**
     * The picture is 400×300 and has 24 mm as its 35 mm-equivalent focal length; the EXIF tags are
     * written after the JPEG is encoded, and `saveAttributes` writes them back into the same file.
     */
    private fun jpeg(file: File, gps: Boolean, orientation: Int = ExifInterface.ORIENTATION_NORMAL): File {
        file.parentFile!!.mkdirs()
        file.outputStream().use { picture(400, 300).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            setAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, "24")
            if (gps) {
                // GPS values use EXIF's degrees, minutes and seconds as rationals: 41 + 23/60 +
                // 6.36/3600 ≈ 41.3851 N and 2 + 10/60 + 24.24/3600 ≈ 2.1734 E, which the commit
                // test checks to within 1e-4.
                setAttribute(ExifInterface.TAG_GPS_LATITUDE, "41/1,23/1,6360/1000")
                setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
                setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,10/1,24240/1000")
                setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
                setAttribute(ExifInterface.TAG_GPS_ALTITUDE, "120/1")
                setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "0")
            }
            saveAttributes()
        }
        return file
    }

    private fun file(name: String, text: String) = File(input, name).apply { writeText(text) }

    /**
     * Three vertices in ASCII PLY, small enough for the checker, and used as the expected bytes
     * after export.
     */
    private val pointCloud = "ply\nformat ascii 1.0\nelement vertex 3\nproperty float x\nproperty float y\n" +
        "property float z\nend_header\n0 0 0\n1 0 0\n0 1 0\n"

    @Test
    fun committedJpegWithGpsIsASelectedPhotoWithCoordinatesAndAnUprightCover() = runBlocking {
        project()
        val temp = jpeg(File(input, "capture.jpg"), gps = true, orientation = ExifInterface.ORIENTATION_ROTATE_90)
        // Committing takes over the temp file: afterwards the source is gone and the stored copy
        // is a file.
        app.storage.commit("p", temp, MediaKind.PHOTO, 1234, 2)
        val photo = dao.mediaSnapshot("p").single()
        assertFalse(temp.exists())
        assertTrue(app.storage.file(photo).isFile)
        assertEquals(listOf(MediaKind.PHOTO, true, 2, 1234L), listOf(photo.kind, photo.selected, photo.pass, photo.capturedAt))
        assertEquals(listOf(400, 300, ExifInterface.ORIENTATION_ROTATE_90, 24), listOf(photo.width, photo.height, photo.orientation, photo.focalLength35mm))
        assertEquals(41.3851, photo.gpsLatitude!!, 1e-4)
        assertEquals(2.1734, photo.gpsLongitude!!, 1e-4)
        assertEquals(120.0, photo.gpsAltitude!!, 1e-6)
        // The stripes give the picture edges, so its sharpness is above the low-sharpness
        // threshold.
        assertTrue(photo.sharpness!! > Quality.LOW_SHARPNESS)
        assertNotNull(photo.fingerprint)
        // The home card's cover is the newest photo, turned upright and bounded by maxSide.
        val cover = app.storage.coverPhotoFile(photo.id, hasSourceVideo = false)
        // The 400×300 image has ROTATE_90, so it is turned upright to 300×400 and then scaled to
        // fit 192 on its long side: 300 × 192 / 400 = 144, which gives 144×192.
        val thumbnail = CaptureStorage.decodeExifAwareThumbnail(cover, maxSide = 192)!!
        assertEquals(listOf(144, 192), listOf(thumbnail.width, thumbnail.height))
    }

    @Test
    fun folderImportWalksTheTreeForPhotosAndVideos() = runBlocking {
        val project = project()
        val tree = File(input, "DCIM")
        jpeg(File(tree, "DJI_0001.JPG"), gps = true)
        jpeg(File(tree, "100MEDIA/DJI_0002.jpg"), gps = false)
        File(tree, "100MEDIA/DJI_0003.MP4").writeBytes(ByteArray(2048) { it.toByte() })
        File(tree, "notes.txt").writeText("no")
        // The walk takes the two JPEGs, one of them in a subfolder, and the MP4, and skips the
        // text file; 3 is the capture pass written on every row.
        importFolderFromSd(app, project, Uri.fromFile(tree), 3, state)
        assertEquals("Importats 2 fotos i 1 vídeos (1 amb GPS EXIF).", state.message.value)
        // The banner keeps its last progress value, where 3/3 counts the three media files that
        // were found.
        assertEquals("Important carpeta / SD dron (3/3)…", state.transferBanner.value)
        val rows = dao.mediaSnapshot("p")
        assertEquals(mapOf(MediaKind.PHOTO to 2, MediaKind.VIDEO to 1), rows.groupingBy { it.kind }.eachCount())
        assertTrue(rows.all { it.pass == 3 && app.storage.file(it).isFile })
        val video = rows.single { it.kind == MediaKind.VIDEO }
        // An imported video keeps its byte size but is not selected, so it stays out of the photos
        // used for reconstruction.
        assertEquals(listOf(2048L, false), listOf(video.bytes, video.selected))
    }

    @Test
    fun extractSavesOneSelectedFramePerInterval() = runBlocking {
        project()
        val temp = File(input, "walk.mp4").apply { writeBytes(ByteArray(4096)) }
        val video = app.storage.commit("p", temp, MediaKind.VIDEO, 10_000, 1)
        // Robolectric's decoder gives the frames made here for the stored video.
        val path = app.storage.file(video).path
        // The shadow decoder answers only for the path it is given, so it is set up for the stored
        // file's path after commit, not for the temp file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500")
        // Frame times are in microseconds, as in `getFrameAtTime`; the stripe width varies per
        // second, so each frame is a different picture.
        for (second in 0..2) ShadowMediaMetadataRetriever.addFrame(path, second * 1_000_000L, picture(640, 480, 10 + second))
        // A 2500 ms video sampled every 1000 ms gives frames at 0, 1000 and 2000 ms; at 3000 ms
        // the video has already ended, so three frames are saved.
        assertEquals(3, app.storage.extract(video, 1000, 320))
        val frames = dao.mediaSnapshot("p").filter { it.sourceVideoId == video.id }.sortedBy { it.sourceTimeMs }
        assertEquals(listOf(0L, 1000L, 2000L), frames.map { it.sourceTimeMs })
        // Each frame's capture time is the video's 10 000 plus its offset, so the frames sort
        // after the video and in playback order.
        assertEquals(listOf(10_000L, 11_000L, 12_000L), frames.map { it.capturedAt })
        // The 640×480 frames are scaled to 320 wide, which keeps the 4:3 shape as 320×240.
        assertTrue(frames.all { it.selected && it.kind == MediaKind.PHOTO && it.width == 320 && it.height == 240 })
        // For a frame with a source video, the cover lookup gives back the frame's own stored
        // file.
        assertTrue(frames.all { it.sharpness != null && app.storage.coverPhotoFile(it.id, true) == app.storage.file(it) })
        assertEquals(frames.map { it.id }, dao.selectedPhotos("p").map { it.id })
    }

    @Test
    fun pointCloudPlyIsImportedAsPointCloudAndExportedByteForByte() = runBlocking {
        val project = project()
        importModelAsset(app, project, Uri.fromFile(file("survey.ply", pointCloud)))
        val model = dao.modelsSnapshot("p").single()
        assertEquals(listOf("survey", "ply", "pointcloud"), listOf(model.name, model.extension, model.role))
        val exported = File(input, "exported.ply")
        exportModelFile(app, Uri.fromFile(exported), state, model)
        // Export copies the stored file unchanged, so its bytes equal the original PLY text.
        assertArrayEquals(pointCloud.toByteArray(), exported.readBytes())
        assertEquals("Fitxer exportat correctament.", state.message.value)
    }

    @Test
    fun truncatedOrOversizeModelsAreRefusedWithTheCheckersMessage() = runBlocking {
        val project = project()
        val truncated = File(input, "cut.ply").apply {
            writeText("ply\nformat binary_little_endian 1.0\nelement vertex 10\nproperty float x\nproperty float y\nproperty float z\nend_header\n")
            // The header declares 10 vertices of three floats each, which needs 10 × 12 = 120
            // bytes, but only 2 × 12 = 24 follow, so the checker reports truncated binary data.
            appendBytes(ByteArray(2 * 12))
        }
        // Only the declared vertex count changes, to 6 000 000, which the checker refuses as out
        // of bounds before reading any data.
        val oversize = file("huge.ply", pointCloud.replace("vertex 3", "vertex 6000000"))
        for ((source, message) in listOf(truncated to "Dades PLY binàries truncades.", oversize to "Nombre de punts PLY fora dels límits.")) {
            val error = assertThrows(IllegalArgumentException::class.java) {
                runBlocking { importModelAsset(app, project, Uri.fromFile(source)) }
            }
            assertEquals(message, error.message)
        }
        // Both refusals leave no model row and no file in the models folder.
        assertTrue(dao.modelsSnapshot("p").isEmpty())
        assertTrue(app.storage.models.listFiles()!!.isEmpty())
    }

    @Test
    fun deletingAProjectRemovesItsFilesAndRowsOnly() = runBlocking {
        val project = project()
        project("q")
        app.storage.commit("p", jpeg(File(input, "a.jpg"), gps = false), MediaKind.PHOTO, 1, 1)
        // Project "q" gets its own photo, so the test can show that deleting "p" leaves it in
        // place.
        val kept = app.storage.commit("q", jpeg(File(input, "b.jpg"), gps = false), MediaKind.PHOTO, 1, 1)
        importModelAsset(app, project, Uri.fromFile(file("m.ply", pointCloud)))
        val model = dao.modelsSnapshot("p").single()
        // A preview file is written by hand so that deletion is also seen to remove the model's
        // preview.
        app.storage.previewFile(model).writeText("png")
        val files = dao.mediaSnapshot("p").map { app.storage.file(it) } + app.storage.file(model) + app.storage.previewFile(model)
        assertTrue(files.all { it.isFile })
        // All of p's media, its model and the preview are listed before deletion, since the rows
        // that name them are gone afterwards.
        app.storage.deleteProjectAndFiles("p")
        assertTrue(files.none { it.exists() })
        assertNull(dao.projectById("p"))
        assertTrue(dao.mediaSnapshot("p").isEmpty() && dao.modelsSnapshot("p").isEmpty())
        assertTrue(app.storage.file(kept).isFile)
    }
}
