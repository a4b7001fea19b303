/*
 * Drives the real project screen through Compose from a freshly launched MainActivity down to
 * stored photogrammetry results. The test builds a four-photo project with the Local helpers and
 * opens it in the UI. It picks the orthophoto option and starts the run, then plays the system's
 * part by creating PhotogrammetryService from the intent the app issued. It then checks three
 * things: the rows in the database, the files behind them, and the text the panel and the model
 * list show.
 */
package app.cyrotix.capture.local_training

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import app.cyrotix.capture.MainActivity
import app.cyrotix.capture.local_training.Local.app
import app.cyrotix.capture.photogrammetry.PhotogrammetryService
import app.cyrotix.capture.viewer.ModelFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local processing panel as the project screen shows it, from the start. */
@RunWith(RobolectricTestRunner::class)
class LocalProcessingPanelTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Blocks for up to 30 s until at least one node matches, for text that only appears once
     * background work has reported back.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The project list is lazy, so a row off screen has no node yet; scrolling the list that
     * supports scroll-to-index is retried until the target can be reached, because the project was
     * inserted after the activity had already started.
     */
    private fun scrollTo(matcher: SemanticsMatcher) =
        compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher) }.isSuccess }

    @Test
    fun photogrammetryOnFourPhotosGivesAPointCloudMeshAndOrthophoto() {
        Local.device()
        val project = Local.project(4)
        scrollTo(hasText(project.title))
        compose.onNodeWithText(project.title).performClick()
        compose.onNodeWithText("Processament").performScrollTo().performClick()
        compose.onNodeWithText("Ortofoto").performScrollTo().performClick()
        compose.onNodeWithText("Inicia la fotogrametria local").performScrollTo().performClick()
        Local.serve(PhotogrammetryService::class.java)
        // The run ends with three model rows, so waiting for exactly three avoids asserting on a
        // partial set.
        val models = Local.waitFor("three products") { Local.models(project).takeIf { it.size == 3 } }
        assertEquals(setOf("pointcloud", "mesh", "orthophoto"), models.map { it.role }.toSet())
        // Each product must pass the file checker for its own extension and role with a positive
        // result, not merely exist as a row.
        for (model in models) assertTrue(model.name, ModelFiles.verifyAsset(app.storage.file(model), model.extension, model.role) > 0)
        waitFor(hasText("Completat (4/4 càmeres): Núvol PLY, Malla 3D GLB, Ortofoto GeoTIFF"))
        compose.onNodeWithText("Models").performScrollTo().performClick()
        scrollTo(hasText("Parcel·la · Núvol de punts (9216 pts)"))
    }
}
