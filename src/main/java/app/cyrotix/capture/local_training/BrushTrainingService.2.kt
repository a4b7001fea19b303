package app.cyrotix.capture.local_training

/**
 * Fallback iteration total when a run's config is missing or unreadable.
 */
const val BRUSH_ITERATIONS = 1500
