/*
 * Holds one session's fields; ownerKey joins origin and account with a bar.
 */
package app.cyrotix.capture.authentication

data class Session(
    val origin: String,
    val account: String,
    val display: String,
    val token: String
) {
    val ownerKey: String
        get() = "$origin|$account"
}
