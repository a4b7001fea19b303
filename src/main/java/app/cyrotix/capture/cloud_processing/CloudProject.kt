package app.cyrotix.capture.cloud_processing

/** A project or mosaic of the cloud account, as listed by the API. */
data class CloudProject(val id: String, val name: String)
