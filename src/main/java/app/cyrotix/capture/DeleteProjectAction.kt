package app.cyrotix.capture

import app.cyrotix.capture.projects.Project

/** Esborra el projecte i els fitxers associats i n'avisa l'usuari. */
internal class DeleteProjectAction(
    private val app: CaptureApp,
    private val victim: Project,
    private val state: CaptureState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        app.storage.deleteProjectAndFiles(victim.id)

        // Set only after deletion returns; if deletion throws, no message is shown.
        state.message.value = "Projecte eliminat."
    }
}
