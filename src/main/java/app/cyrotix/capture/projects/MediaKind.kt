package app.cyrotix.capture.projects

/** [extension] is the file name suffix for media of this kind. */
enum class MediaKind(val extension: String) {
    /**
     * Each kind has exactly one suffix, and no two kinds share one.
     */
    PHOTO("jpg"),
    VIDEO("mp4"),
}
