/*
 * Client for a capture service's HTTP API, built on OkHttp and org.json. Every call passes through
 * request, which builds the URL with endpoint and adds the bearer token of a session with a
 * matching origin. It then passes through execute, which returns the response only on a 2xx status
 * and otherwise throws ApiFailure. json wraps both steps and parses the body as a JSONObject. The
 * job methods each wrap one endpoint under jobs/. uploadFreeAsset runs its own start, chunked PUT
 * and complete sequence, checked with lowercase hex SHA-256 hashes.
 */
package app.cyrotix.capture.cloud_processing

import app.cyrotix.capture.authentication.Session
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Media types for JSON bodies and for the raw chunk bytes in PUT uploads.
 */
private val JSON = "application/json".toMediaType()
private val BINARY = "application/octet-stream".toMediaType()

private const val FREE_CHUNK_BYTES = 2 * 1024 * 1024

/**
 * Streams the file through a 64 KiB buffer rather than loading it whole, and returns the SHA-256
 * as 64 lowercase hex characters; uploadFreeAsset sends it as the whole-file checksum.
 */
fun fileSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    DigestInputStream(file.inputStream().buffered(), digest).use { input ->
        val buffer = ByteArray(64 * 1024)
        // La lectura alimenta el resum; les dades en si no es fan servir.
        while (input.read(buffer) >= 0) {
        }
    }
    return digest.digest().hex()
}

fun ByteArray.sha256(): String = MessageDigest.getInstance("SHA-256").digest(this).hex()

/**
 * Each byte becomes two lowercase hex digits, so a byte of value 10 gives "0a" and a byte of -1
 * gives "ff", because %x formats a negative byte as its unsigned value.
 */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

class CloudApi(
    origin: String,
    private val client: OkHttpClient = transport,
) {
    /**
     * Trailing slashes are stripped so an origin given with or without one yields the same string,
     * which request later compares with each session's origin.
     */
    val origin = origin.trimEnd(*charArrayOf('/'))
    private val base = this.origin.toHttpUrl()

    init {
        // Construction fails with IllegalArgumentException unless the origin is plain HTTPS with
        // no user info, no path beyond the root, no query and no fragment; endpoint appends every
        // path segment itself.
        require(
            base.isHttps &&
                base.username.isEmpty() &&
                base.password.isEmpty() &&
                base.encodedPath == "/" &&
                base.query == null &&
                base.fragment == null
        )
    }

    /**
     * Fetches capabilities and throws IllegalStateException if the contract is not "capture-v1" or
     * the environment is neither production nor sandbox; a missing presets array throws
     * JSONException, while engine and description default to empty strings.
     */
    fun presets(): List<CloudPreset> {
        val response = json("GET", "capabilities")
        val environment = response.optString("environment", "")
        check(
            response.optString("contract") == "capture-v1" &&
                environment in setOf("production", "sandbox")
        ) {
            "El servidor no exposa un contracte CyroTix Capture v1 vàlid."
        }
        val array = response.getJSONArray("presets")
        return (0 until array.length()).map {
            val preset = array.getJSONObject(it)
            CloudPreset(
                preset.getString("id"),
                preset.getString("label"),
                preset.optString("engine", ""),
                preset.optString("description", ""),
            )
        }
    }

    fun signIn(email: String, password: String): Session {
        // The capabilities check runs first, so credentials are only posted once the server has
        // passed it; the preset list itself is discarded.
        presets()
        val response = json("POST", "session", body = JSONObject().put("email", email).put("password", password))
        return Session(
            origin,
            response.getString("accountId"),
            response.getString("displayName"),
            response.getString("accessToken"),
        ).also { require(it.account.isNotBlank() && it.token.isNotBlank()) }
    }

    @Throws(IOException::class)
    fun revoke(session: Session) {
        // Only the status matters: the body is closed unread, and a non-2xx status surfaces as
        // ApiFailure from execute.
        execute(request("DELETE", "session", session)).close()
    }

    fun projects(session: Session) = named(session, "projects")

    fun mosaics(session: Session) = named(session, "mosaics")

    /**
     * Shared by projects and mosaics, because the GET path and the array key in the reply are the
     * same word; each item must carry id and name or JSONException is thrown.
     */
    private fun named(session: Session, kind: String): List<CloudProject> {
        val array = json("GET", kind, session).getJSONArray(kind)
        return (0 until array.length()).map {
            val item = array.getJSONObject(it)
            CloudProject(item.getString("id"), item.getString("name"))
        }
    }

    fun quote(session: Session, preset: String, manifest: JSONArray, target: String?): CloudQuote {
        val response = json(
            "POST",
            "quotes",
            session,
            JSONObject().put("preset", preset).put("files", manifest).put("projectId", target ?: JSONObject.NULL),
        )
        val credits = response.getInt("estimatedCredits")
        val balance = response.getInt("balance")
        // Money fields fall back to credits divided by 100 when absent or not numeric, so 250
        // credits and a balance of 100 give a price of 2.5 and a wallet of 1.0.
        val price = if (response.has("priceEur")) {
            response.optDouble("priceEur", credits / 100.0)
        } else {
            credits / 100.0
        }
        val wallet = if (response.has("walletEur")) {
            response.optDouble("walletEur", balance / 100.0)
        } else {
            balance / 100.0
        }
        val discount = response.optDouble("stripeDueEur", 0.0)
        // When the server omits these flags they are derived. With the numbers above,
        // coveredByPlan is false because 250 exceeds 100, and requiresCheckout becomes true. A
        // reply with 80 credits, a balance of 100 and a price of 0 would be covered and need no
        // checkout.
        val coveredByPlan = response.optBoolean("coveredByPlan", credits <= balance && price <= 0.0)
        val requiresCheckout = response.optBoolean(
            "requiresStripeCheckout",
            !coveredByPlan && credits > balance,
        )
        return CloudQuote(
            response.getString("quoteId"),
            response.getString("engine"),
            response.getString("preset"),
            credits,
            balance,
            response.getString("conditions"),
            response.getLong("expiresAtMillis"),
            price,
            wallet,
            discount,
            coveredByPlan,
            requiresCheckout,
        ).also {
            // Rejects negative amounts, a blank quote id, or a quote for a preset other than the
            // one requested.
            check(it.estimatedCredits >= 0 && it.balance >= 0 && it.id.isNotBlank() && it.preset == preset)
        }
    }

    fun uploadFreeAsset(
        session: Session,
        file: File,
        assetName: String,
        format: String,
        role: String,
        projectTitle: String,
        description: String = "",
        targetProjectId: String? = null,
        mosaicId: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
        altitude: Double? = null,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): FreeUploadResult {
        // Missing or empty files are rejected before any request is made; the size and whole-file
        // hash are fixed here and declared when the upload starts.
        require(file.isFile && file.length() > 0L) { "El fitxer local no existeix o és buit." }
        val size = file.length()
        val digest = fileSha256(file)
        // The filename turns every character outside letters, digits, dot, underscore and hyphen
        // into an underscore and keeps at most 80 characters, so asset "North wall" with format
        // JPG is sent as "North_wall.jpg"; a blank asset name falls back to the role.
        val start = json(
            "POST",
            "free-uploads",
            session,
            JSONObject()
                .put("projectId", targetProjectId ?: JSONObject.NULL)
                .put("mosaicId", mosaicId ?: JSONObject.NULL)
                .put("projectTitle", projectTitle.ifBlank { "Mobile Capture" })
                .put("assetName", assetName.ifBlank { file.nameWithoutExtension })
                .put("filename", "${assetName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80).ifBlank { role }}.${format.lowercase(Locale.ROOT)}")
                .put("format", format.lowercase(Locale.ROOT))
                .put("assetRole", role.lowercase(Locale.ROOT))
                .put("size", size)
                .put("sha256", digest)
                .put("latitude", latitude ?: JSONObject.NULL)
                .put("longitude", longitude ?: JSONObject.NULL)
                .put("altitude", altitude ?: JSONObject.NULL)
                .put("description", description),
        )
        val uploadId = start.getString("uploadId")
        // The server's chunk size is clamped to between 256 KiB and 4 MiB: a reply of 100000
        // becomes 262144, and a missing value gives 2 MiB.
        val chunk = start.optInt("chunkBytes", 2 * 1024 * 1024).coerceIn(256 * 1024, 4 * 1024 * 1024)
        // The server reports how much it already holds, so an interrupted upload resumes from there.
        var offset = start.optLong("offset", 0L)
        onProgress?.invoke(offset, size)
        RandomAccessFile(file, "r").use { source ->
            source.seek(offset)
            while (offset < size) {
                // The last chunk is shorter: with a size of 5000000 and 2 MiB chunks, the parts
                // cover 0-2097151, 2097152-4194303 and 4194304-4999999, as written in
                // Content-Range.
                val length = minOf(chunk.toLong(), size - offset).toInt()
                val bytes = ByteArray(length)
                source.readFully(bytes)
                // The next offset is whatever the server reports as stored, not offset plus
                // length, and each part carries its own SHA-256 in X-Chunk-SHA256.
                offset = execute(
                    request(
                        "PUT",
                        "free-uploads/$uploadId/part",
                        session,
                        bytes.toRequestBody(BINARY),
                        mapOf("Content-Range" to "bytes $offset-${offset + length - 1}/$size", "X-Chunk-SHA256" to bytes.sha256()),
                    )
                ).use { JSONObject(checkNotNull(it.body).string()).getLong("offset") }
                onProgress?.invoke(offset, size)
            }
        }
        // The upload is committed only after the loop reaches the full size. The reply must
        // contain projectId and assetId, while taskId and viewerUrl default to empty.
        val committed = json("POST", "free-uploads/$uploadId/complete", session, JSONObject())
        return FreeUploadResult(
            uploadId,
            committed.getString("projectId"),
            committed.optString("taskId", ""),
            committed.getString("assetId"),
            committed.optString("viewerUrl", ""),
        )
    }

    /**
     * The caller's key is sent as Idempotency-Key, and submit derives its own key from the same
     * value by adding a suffix.
     */
    @Throws(IOException::class, JSONException::class)
    fun create(session: Session, key: String, payload: JSONObject) =
        json("POST", "jobs", session, payload, mapOf("Idempotency-Key" to key))

    @Throws(IOException::class, JSONException::class)
    fun status(session: Session, job: String) = json("GET", "jobs/$job", session)

    /**
     * Returns how many bytes of that file the server holds, which is the point where upload
     * resumes.
     */
    @Throws(IOException::class, JSONException::class)
    fun offset(session: Session, job: String, file: String) =
        json("GET", "jobs/$job/files/$file", session).getLong("offset")

    /**
     * Uses the same chunk protocol as the free upload: Content-Range is built from the offset and
     * chunk size, each chunk gets its own SHA-256, and the offset the server stored is returned.
     */
    @Throws(IOException::class, JSONException::class)
    fun upload(session: Session, job: String, file: String, offset: Long, total: Long, chunk: ByteArray): Long {
        val response = execute(
            request(
                "PUT",
                "jobs/$job/files/$file",
                session,
                chunk.toRequestBody(BINARY),
                mapOf(
                    "Content-Range" to "bytes $offset-${offset + chunk.size - 1}/$total",
                    "X-Chunk-SHA256" to chunk.sha256(),
                ),
            )
        )
        return response.use { JSONObject(checkNotNull(it.body).string()).getLong("offset") }
    }

    @Throws(IOException::class, JSONException::class)
    fun submit(session: Session, job: String, key: String) =
        json(
            "POST",
            "jobs/$job/submit",
            session,
            body = JSONObject(),
            headers = mapOf("Idempotency-Key" to "$key-submit"),
        )

    @Throws(IOException::class, JSONException::class)
    fun cancelRequest(session: Session, key: String) =
        json(
            "POST",
            "requests/$key/cancel",
            session,
            body = JSONObject(),
            headers = mapOf("Idempotency-Key" to "$key-cancel"),
        )

    @Throws(IOException::class)
    fun result(session: Session, job: String): Response =
        execute(
            request(
                "GET",
                "jobs/$job/result",
                session,
                headers = mapOf("Accept-Encoding" to "identity"),
            )
        )

    /**
     * Always publishes as private; the reply must hold a non-blank assetId and projectId, or
     * IllegalArgumentException (if blank) or JSONException (if absent) is thrown.
     */
    fun publish(
        session: Session,
        job: String,
        key: String,
        mosaicId: String?,
    ): JSONObject {
        val response = json(
            "POST",
            "jobs/$job/publication",
            session,
            JSONObject()
                .put("visibility", "private")
                .put("mosaicId", mosaicId ?: JSONObject.NULL),
            mapOf("Idempotency-Key" to key),
        )
        require(response.getString("assetId").isNotBlank() && response.getString("projectId").isNotBlank())
        return response
    }

    /**
     * The use block closes the response after its body is parsed; an empty or non-JSON body throws
     * JSONException.
     */
    @Throws(IOException::class, JSONException::class)
    private fun json(
        method: String,
        path: String,
        session: Session? = null,
        body: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
    ) = execute(
        request(method, path, session, body?.toString()?.toRequestBody(JSON), headers)
    ).use { JSONObject(checkNotNull(it.body).string()) }

    private fun request(
        method: String,
        path: String,
        session: Session?,
        body: RequestBody? = null,
        headers: Map<String, String> = emptyMap(),
    ): Request {
        // endpoint validates the path first; a session from another origin fails the require
        // before the header is set, so its token is not sent to this base.
        val url = endpoint(base, path)
        return Request.Builder().url(url).method(method, body).apply {
            session?.let {
                require(it.origin == origin)
                header("Authorization", "Bearer ${it.token}")
            }
            // Extra headers are set after Authorization, and header replaces any earlier value
            // with the same name.
            headers.forEach { (name, value) -> header(name, value) }
        }.build()
    }

    @Throws(IOException::class)
    private fun execute(request: Request): Response {
        // A successful response is returned still open for the caller to consume and close.
        val response = client.newCall(request).execute()
        if (response.isSuccessful) return response
        // The error detail comes from a JSON "detail" field when present; any parse failure is
        // swallowed so that the HTTP code still reaches ApiFailure.
        val detail = runCatching {
            JSONObject(response.body?.string().orEmpty()).optString("detail").takeIf(String::isNotBlank)
        }.getOrNull()
        response.close()
        throw ApiFailure(response.code, detail)
    }

    companion object {
        /**
         * Redirects are not followed, so a 3xx reply is not successful and becomes an ApiFailure
         * that is not retryable; the whole call is capped at three minutes.
         */
        private val transport = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .callTimeout(3, TimeUnit.MINUTES)
            .build()

        /**
         * Each segment goes after api/v2/capture/v1 and may hold only letters, digits, underscore
         * or hyphen. So "jobs/42/submit" becomes /api/v2/capture/v1/jobs/42/submit, while an empty
         * segment, a dot or ".." throws IllegalArgumentException.
         */
        internal fun endpoint(base: HttpUrl, path: String): HttpUrl {
            val builder = base.newBuilder().addPathSegments("api/v2/capture/v1")
            path.split(*charArrayOf('/')).forEach {
                require(it.matches(Regex("[A-Za-z0-9_-]+"))) { "Identificador cloud invàlid." }
                builder.addPathSegment(it)
            }
            return builder.build()
        }
    }
}
