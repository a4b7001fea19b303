package app.cyrotix.capture.cloud_processing

import java.io.IOException

// Error HTTP de l'API; [retryable] indica si val la pena reintentar (408, 429 o 5xx).
class ApiFailure(
    val code: Int,
    detail: String? = null,
) : IOException(
    detail?.takeIf { it.isNotBlank() } ?: "CyroTix ha retornat HTTP $code."
) {
    // Only timeout (408), rate limiting (429) and server errors count as retryable. Any other code
    // is final.
    val retryable: Boolean get() = code == 408 || code == 429 || code in 500..599
}
