package app.cyrotix.capture

import app.cyrotix.capture.projects.Model

/**
 * @param app CaptureApp per eliminar.
 * @param victim Model a eliminar.
 * @param state Estat de captura.
 */
internal suspend fun deleteVictimModel(
    app: CaptureApp,
    victim: Model,
    state: CaptureState,
) {
    // The message is set only after deletion returns. A throw skips it.
    app.storage.deleteModelAndFiles(victim)
    state.message.value = "Actiu eliminat."
}
