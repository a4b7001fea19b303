/*
 * Commits a temporary capture file into a project's storage with its kind, timestamp and pass
 * index. A failure in the commit is caught rather than rethrown: the temporary file is deleted and
 * a message is posted to the shared state.
 */
package app.cyrotix.capture

import app.cyrotix.capture.projects.MediaKind
import app.cyrotix.capture.projects.Project

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Registra una captura; si falla, esborra l'arxiu i mostra un avís. */
internal class SaveCaptureAction(
    private val app: CaptureApp,
    private val project: Project,
    private val file: File,
    private val kind: MediaKind,
    private val time: Long,
    private val passIndex: Int,
    private val state: CaptureState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        runCatching {
            app.storage.commit(
                projectId = project.id,
                tempFile = file,
                kind = kind,
                timestamp = time,
                passIndex = passIndex,
            )
        }.onFailure { error ->
            file.delete()

            // Falls back to a fixed text when the error has no message.
            state.message.value = error.message ?: "No s’ha pogut desar la captura."
        }
    }
}
