package app.cyrotix.capture.cloud_processing

import app.cyrotix.capture.projects.Project
import org.json.JSONArray
import org.json.JSONObject

/** Inputs for one cloud job: the quote, project, upload manifest and options. */
internal data class Prepared(
    val quote: CloudQuote,
    val project: Project,
    val manifest: JSONArray,
    val target: String?,
    val options: JSONObject,
    val bytes: Long,
    val count: Int,
)
