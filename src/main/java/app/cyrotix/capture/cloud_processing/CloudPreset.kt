package app.cyrotix.capture.cloud_processing

/** A cloud processing preset. [engine] and [description] are empty if unspecified. */
data class CloudPreset(val id: String, val label: String, val engine: String = "", val description: String = "")
