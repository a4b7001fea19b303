package app.cyrotix.capture

import app.cyrotix.capture.projects.Project
import app.cyrotix.capture.projects.ProjectsDao
import app.cyrotix.capture.projects.Scene

/** Insereix un projecte nou a la base de dades local amb el timestamp actual. */
internal class CreateProjectAction(
    private val dao: ProjectsDao,
    private val id: String,
    private val title: String,
    private val scene: Scene,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // createdAt is the wall-clock time in epoch milliseconds when the action runs, not when it
        // was built.
        val project: Project = Project(
            id = id,
            title = title,
            scene = scene,
            createdAt = System.currentTimeMillis(),
        )

        dao.insert(project)
    }
}
