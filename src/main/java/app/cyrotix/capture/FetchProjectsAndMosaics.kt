/*
 * Fetches the cloud project list, then the mosaic list, with the same session and returns them as
 * a pair, projects first; the calls run one after the other and an error from either propagates.
 */
package app.cyrotix.capture

import app.cyrotix.capture.authentication.Session
import app.cyrotix.capture.cloud_processing.CloudApi
import app.cyrotix.capture.cloud_processing.CloudProject

import kotlinx.coroutines.CoroutineScope

/**
 * Obté del núvol el llistat de projectes i el de mosaics.
 */
internal class FetchProjectsAndMosaics(
    private val api: CloudApi,
    private val session: Session,
) : suspend (CoroutineScope) -> Pair<List<CloudProject>, List<CloudProject>> {
    override suspend fun invoke(
        scope: CoroutineScope
    ): Pair<List<CloudProject>, List<CloudProject>> =
        api.projects(session) to api.mosaics(session)
}
