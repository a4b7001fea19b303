package app.cyrotix.capture.cloud_processing

/** Run state of a cloud job. */
enum class JobControl { RUN, PAUSE, CANCEL, DONE }
