package app.cyrotix.capture

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.cyrotix.capture.ui.MosaicHeroBanner

/** Capçalera de la secció — hero amb CTA */
internal fun NewProjectHeader(
    newProject: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    MosaicHeroBanner(
        "Captura de Camp, Dron i 3DGS",
        "Captura fotos i v\u00eddeo o importa targetes SD de dron. Genera fotogrametria 3D, ortofotos GeoTIFF i Gaussian Splatting gratis al m\u00f2bil (0 \u20ac) o al n\u00favol CyroTix.",
        "Nou projecte",
        Icons.Default.Add,
        { newProject.value = true },
    )
}
