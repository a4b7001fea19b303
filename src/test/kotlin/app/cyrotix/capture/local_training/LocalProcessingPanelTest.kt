package app.cyrotix.capture.local_training

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.cyrotix.capture.CaptureState
import app.cyrotix.capture.MainActivity
import app.cyrotix.capture.local_training.Local.app
import app.cyrotix.capture.photogrammetry.PhotogrammetryService
import app.cyrotix.capture.ui.CyroTixTheme
import app.cyrotix.capture.viewer.ModelFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalProcessingPanelTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun photogrammetryOnFourPhotosGivesAPointCloudMeshAndOrthophoto() {
        Local.device()
        val project = Local.project(4)
        val state = CaptureState()
        compose.activity.setContent {
            CyroTixTheme {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    LocalProcessingPanel(app, state, project, state.activeAction.collectAsState().value)
                }
            }
        }
        compose.onNodeWithText("Ortofoto").performScrollTo().performClick()
        compose.onNodeWithText("Inicia la fotogrametria local").performScrollTo().performClick()
        Local.serve(PhotogrammetryService::class.java)
        val models = Local.waitFor("three products") { Local.models(project).takeIf { it.size == 3 } }
        assertEquals(setOf("pointcloud", "mesh", "orthophoto"), models.map { it.role }.toSet())
        for (model in models) assertTrue(model.name, ModelFiles.verifyAsset(app.storage.file(model), model.extension, model.role) > 0)
        val text = "Completat (4/4 càmeres): Núvol PLY, Malla 3D GLB, Ortofoto GeoTIFF"
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }
}
