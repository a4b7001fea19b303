/*
 * Snapshot of one run's stage and progress; active means one of three listed stages.
 */
package app.cyrotix.capture.local_training

data class LocalRun(val id: String, val stage: String, val iteration: Int, val totalIterations: Int = BRUSH_ITERATIONS, val updated: Long) {
    val active: Boolean get() = stage in listOf("Preparat", "Carregant el conjunt", "Entrenant")
}
