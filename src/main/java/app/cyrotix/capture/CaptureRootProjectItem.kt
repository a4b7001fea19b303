/*
 * Renders one lazy-list row: it looks up the project at the row index and its card stats, builds
 * or reuses three click callbacks, and hands them to ProjectHomeCard. Each callback is kept in a
 * remembered slot and rebuilt only when a state or project it captures changes. Replace groups
 * must open and close in the order shown so the remembered slots line up.
 */
package app.cyrotix.capture

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.cyrotix.capture.capture.CaptureDriveMode
import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.projects.ProjectCardStats

/**
 * items must be the list that sized the row count, since each call indexes it directly.
 */
internal class CaptureRootProjectItem(
    private val items: List<Project>,
    private val statsByProject: Map<String, ProjectCardStats>,
    private val app: CaptureApp,
    private val activePass: MutableIntState,
    private val projectId: MutableState<String?>,
    private val fullScreenCameraMode: MutableState<CaptureDriveMode?>,
    private val deleteCandidate: MutableState<Project?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        @Suppress("NAME_SHADOWING")
        var composer = composer
        @Suppress("NAME_SHADOWING")
        var changed = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // When the caller left scope's bits empty, they are filled in: 0x4 if scope differs from
        // last time, 0x2 if it matches.
        if ((changed and 0x6) == 0) {
            changed = changed or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        // Likewise for index: 0x20 if it changed, 0x10 if not.
        if ((changed and 0x30) == 0) {
            changed = changed or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The body is skipped only when the flags masked by 0x93 equal 0x92 and the composer
        // allows skipping; otherwise the row recomposes.
        if ((changed and 0x93) != 0x92 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // An index outside items throws IndexOutOfBoundsException.
            val item: Project = items[index]
            composer.startReplaceGroup(-1465110252)
            // Null when the map has no entry for this project's id.
            val stats: ProjectCardStats? = statsByProject[item.id]
            composer.startReplaceGroup(91292610)
            // The non-short-circuit or makes every changed call run, since each one also records
            // its value in a slot; skipping one would shift the slots read afterwards.
            val stateChanged: Boolean = composer.changed(activePass) or composer.changed(projectId)
            val projectChanged: Boolean = composer.changed(item)
            val rememberedOpen: Any? = composer.rememberedValue()
            val empty: Any = Composer.Empty
            val openProjectAction: () -> Unit
            // Composer.Empty marks a slot never written, as on first composition, so a callback is
            // built then regardless of the change checks.
            if ((stateChanged or projectChanged) || rememberedOpen === empty) {
                openProjectAction = ProjectSelectAction(
                    item = item,
                    activePass = activePass,
                    projectId = projectId,
                )
                composer.updateRememberedValue(openProjectAction)
            } else {
                openProjectAction = rememberedOpen as () -> Unit
            }
            composer.endReplaceGroup()
            val addCaptureAction: () -> Unit
            composer.startReplaceGroup(91298327)
            // The inputs are compared again because each changed call in this group reads its own
            // slot.
            val activePassChanged: Boolean = composer.changed(activePass)
            val activePassOrProjectIdChanged: Boolean = activePassChanged or composer.changed(projectId)
            val cameraStateChanged: Boolean = activePassOrProjectIdChanged or composer.changed(item)
            val fullScreenChanged: Boolean = composer.changed(fullScreenCameraMode)
            val rememberedCamera: Any? = composer.rememberedValue()
            // The camera callback also depends on the full-screen mode state, so replacing it rebuilds
            // the callback.
            if ((cameraStateChanged or fullScreenChanged) || rememberedCamera === empty) {
                addCaptureAction = OpenCameraAction(
                    item = item,
                    activePass = activePass,
                    projectId = projectId,
                    fullScreenCameraMode = fullScreenCameraMode,
                )
                composer.updateRememberedValue(addCaptureAction)
            } else {
                addCaptureAction = rememberedCamera as () -> Unit
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(91306330)
            val itemChanged: Boolean = composer.changed(item)
            val rememberedDelete: Any? = composer.rememberedValue()
            val deleteProjectAction: () -> Unit
            // The delete callback is rebuilt only when the project changes.
            if (itemChanged || rememberedDelete === empty) {
                deleteProjectAction = ConfirmDeleteProjectAction(
                    item = item,
                    deleteCandidate = deleteCandidate,
                )
                composer.updateRememberedValue(deleteProjectAction)
            } else {
                deleteProjectAction = rememberedDelete as () -> Unit
            }
            composer.endReplaceGroup()
            // changed = 0 flags none of the card's parameters as known same or different.
            ProjectHomeCard(
                app = app,
                project = item,
                stats = stats,
                onClick = openProjectAction,
                onAddCapture = addCaptureAction,
                onDeleteProject = deleteProjectAction,
                composer = composer,
                changed = 0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipping, the row's earlier groups are kept and no callback or card is rebuilt.
            composer.skipToGroupEnd()
        }
    }
}
