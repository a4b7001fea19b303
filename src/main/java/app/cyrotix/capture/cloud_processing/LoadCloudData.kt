/*
 * Fetches presets, then projects, then mosaics, one after another, and returns them in that order;
 * only the two project lists use the session.
 */
package app.cyrotix.capture.cloud_processing

import app.cyrotix.capture.authentication.Session

internal fun loadCloudData(
    api: CloudApi, session: Session,
): Triple<List<CloudPreset>, List<CloudProject>, List<CloudProject>> =
    Triple(api.presets(), api.projects(session), api.mosaics(session))
