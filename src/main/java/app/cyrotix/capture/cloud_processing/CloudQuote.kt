package app.cyrotix.capture.cloud_processing

/** A price quote for a cloud processing job. */
data class CloudQuote(
    /** Server-assigned quote identifier. */
    val id: String,
    val engine: String,
    val preset: String,
    /** What cloud processing costs in credits (100 credits = 1 EUR). */
    val estimatedCredits: Int,
    /** The account's wallet balance, in credits. */
    val balance: Int,
    val conditions: String,
    /** Time at which this quote expires. */
    val expiresAtMillis: Long,
    /** The price of this job in EUR. */
    val priceEur: Double = estimatedCredits / 100.0,
    /** Current wallet balance in EUR. */
    val walletEur: Double = balance / 100.0,
    /** Amount due via Stripe, in EUR. */
    val stripeDueEur: Double = 0.0,
    val coveredByPlan: Boolean = estimatedCredits == 0,
    val requiresStripeCheckout: Boolean = false,
)
