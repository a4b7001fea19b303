/*
 * Sets up edge-to-edge drawing and shows CaptureRoot inside the app theme, handing it the
 * application object and the screen state.
 */
package app.cyrotix.capture

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import app.cyrotix.capture.ui.MosaicColors
import app.cyrotix.capture.ui.CyroTixTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as CaptureApp
        // ViewModelProvider returns the same CaptureState after configuration changes, so session
        // and messages survive recreation of the activity.
        val state = ViewModelProvider(this)[CaptureState::class.java]
        setContent {
            CyroTixTheme {
                Surface(Modifier.fillMaxSize(), color = MosaicColors.canvasBg) {
                    CaptureRoot(app, state)
                }
            }
        }
    }
}
