package app.cyrotix.capture

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.ui.MosaicSectionTitle

/** Capçalera "Els teus projectes locals" amb el nombre de projectes */
internal fun ProjectsCountHeader(projects: State<List<Project>>): @Composable LazyItemScope.() -> Unit = {
    MosaicSectionTitle(
        "Els teus projectes locals",
        "${projects.value.size} ${if (projects.value.size == 1) "projecte" else "projectes"}",
    )
}
