/*
 * Turns a per-project content-type function into a lookup by list index over the given projects.
 */
package app.cyrotix.capture

import app.cyrotix.capture.projects.Project

internal class CaptureRootItemContentType(
    private val contentType: (Project) -> Any,
    private val items: List<Project>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
