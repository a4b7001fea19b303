/*
 * Selection callback for a model row that hands the row's id to setModel when invoked.
 */
package app.cyrotix.capture

import app.cyrotix.capture.projects.Model

internal class ProjectScreenSelectModel(
    private val setModel: (String) -> Unit,
    private val row: Model,
) {
    operator fun invoke() {
                                    setModel(row.id)
    }
}
