/*
 * Maps a list index to the key of the project at that index in the given list.
 */
package app.cyrotix.capture

import app.cyrotix.capture.projects.Project

internal class CaptureRootItemKey(
    private val key: (Project) -> Any,
    private val items: List<Project>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
