// Stand-in for the CyroTix cloud service (Capture v1 API under /api/v2/capture/v1/), which can't be
// reached here: a MockWebServer Dispatcher with real state serving exactly the endpoints that
// cloud_processing/CloudApi calls. Accounts and bearer tokens, cloud projects and mosaics, quotes
// priced from the manifest, chunked uploads checked by offset and SHA-256, jobs that move through
// their states on each status poll, a result .splat made from the uploaded photos, free uploads.
package app.cyrotix.capture.stubs.cloud

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class CloudServer(private val origin: () -> String) : Dispatcher() {
    class Account(val id: String, val email: String, val password: String, val display: String, var credits: Int) {
        val projects = mutableListOf<Pair<String, String>>()
        val mosaics = mutableListOf<Pair<String, String>>()
        val assets = mutableListOf<JSONObject>()
    }

    private class Upload(val id: String, val size: Long, val sha256: String) {
        val data = ByteArrayOutputStream()
    }

    private class Quote(val id: String, val account: Account, val preset: String, val files: JSONArray, val credits: Int, val expires: Long)

    private class Job(val id: String, val key: String, val account: Account, val quote: Quote?, val payload: JSONObject) {
        val files = LinkedHashMap<String, Upload>()
        var state = "UPLOADING"
        var paid = false
        var result: ByteArray? = null
        var assetId: String? = null
    }

    private class Free(val id: String, val account: Account, val request: JSONObject, val upload: Upload)

    class Failure(val code: Int, val detail: String) : Exception(detail)

    val accounts = mutableListOf<Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val quotes = mutableMapOf<String, Quote>()
    private val jobs = mutableMapOf<String, Job>()
    private val jobsByKey = mutableMapOf<String, Job>()
    private val free = mutableMapOf<String, Free>()

    /** Fault switches for the worker's error paths: the next calls answer with this HTTP code. */
    @Volatile var outage: Int? = null
    /** The next result download sends one byte changed, with the true size and SHA-256 headers. */
    @Volatile var corruptNextResult = false

    fun account(email: String, password: String, display: String, credits: Int) =
        Account("acc-" + UUID.randomUUID(), email, password, display, credits).also { synchronized(this) { accounts += it } }

    fun revokeAll(account: Account) = synchronized(this) { tokens.values.removeAll { it === account } }

    fun credit(account: Account, credits: Int) = synchronized(this) { account.credits += credits }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        try {
            outage?.let { throw Failure(it, "Servei no disponible temporalment.") }
            val path = request.requestUrl!!.encodedPath.removePrefix("/api/v2/capture/v1/")
            route(request.method!!, path.split('/'), request)
        } catch (failure: Failure) {
            json(JSONObject().put("detail", failure.detail), failure.code)
        }
    }

    private fun route(method: String, p: List<String>, r: RecordedRequest): MockResponse {
        if (method == "GET" && p == listOf("capabilities")) return json(capabilities())
        if (method == "POST" && p == listOf("session")) return signIn(body(r))
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")
        val account = token?.let(tokens::get) ?: throw Failure(401, "Sessió no vàlida o revocada.")
        return when {
            method == "DELETE" && p == listOf("session") -> {
                tokens.remove(token)
                MockResponse().setResponseCode(204)
            }
            method == "GET" && p.size == 1 && p[0] in setOf("projects", "mosaics") -> {
                val list = if (p[0] == "projects") account.projects else account.mosaics
                json(JSONObject().put(p[0], JSONArray(list.map { JSONObject().put("id", it.first).put("name", it.second) })))
            }
            method == "POST" && p == listOf("quotes") -> json(quote(account, body(r)))
            method == "POST" && p == listOf("free-uploads") -> json(startFree(account, body(r)))
            method == "PUT" && p.size == 3 && p[0] == "free-uploads" && p[2] == "part" ->
                json(JSONObject().put("offset", append(owned(free[p[1]]?.takeIf { it.account === account }).upload, r)))
            method == "POST" && p.size == 3 && p[0] == "free-uploads" && p[2] == "complete" -> json(completeFree(owned(free[p[1]]?.takeIf { it.account === account })))
            method == "POST" && p == listOf("jobs") -> json(create(account, r.getHeader("Idempotency-Key")!!, body(r)))
            method == "POST" && p.size == 3 && p[0] == "requests" && p[2] == "cancel" -> json(cancel(account, p[1]))
            p.size >= 2 && p[0] == "jobs" -> jobRoute(method, p, r, owned(jobs[p[1]]?.takeIf { it.account === account }))
            else -> throw Failure(404, "Ruta desconeguda.")
        }
    }

    private fun jobRoute(method: String, p: List<String>, r: RecordedRequest, job: Job): MockResponse = when {
        method == "GET" && p.size == 2 -> json(advance(job))
        method == "GET" && p.size == 4 && p[2] == "files" -> json(JSONObject().put("offset", owned(job.files[p[3]]).data.size()))
        method == "PUT" && p.size == 4 && p[2] == "files" -> {
            if (job.state != "UPLOADING") throw Failure(409, "El treball ja no accepta fitxers.")
            json(JSONObject().put("offset", append(owned(job.files[p[3]]), r)))
        }
        method == "POST" && p.size == 3 && p[2] == "submit" -> json(submit(job))
        method == "GET" && p.size == 3 && p[2] == "result" -> result(job)
        method == "POST" && p.size == 3 && p[2] == "publication" -> json(publish(job, body(r)))
        else -> throw Failure(404, "Ruta desconeguda.")
    }

    private fun capabilities() = JSONObject().put("contract", "capture-v1").put("environment", "sandbox").put(
        "presets",
        JSONArray().put(preset("gaussian-standard", "Gaussian Splatting", "gsplat", "Splats 3D a partir de les fotos."))
            .put(preset("gaussian-fast", "Gaussian ràpid", "gsplat", "Menys iteracions, resultat més lleuger.")),
    )

    private fun preset(id: String, label: String, engine: String, description: String) =
        JSONObject().put("id", id).put("label", label).put("engine", engine).put("description", description)

    private fun signIn(body: JSONObject): MockResponse {
        val account = accounts.firstOrNull { it.email.equals(body.optString("email"), ignoreCase = true) }
        if (account == null || account.password != body.optString("password")) {
            throw Failure(401, "Correu o contrasenya incorrectes.")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return json(JSONObject().put("accountId", account.id).put("displayName", account.display).put("accessToken", token))
    }

    private fun quote(account: Account, body: JSONObject): JSONObject {
        val preset = body.getString("preset")
        if (capabilities().getJSONArray("presets").let { a -> (0 until a.length()).none { a.getJSONObject(it).getString("id") == preset } }) {
            throw Failure(422, "Perfil desconegut.")
        }
        val files = body.getJSONArray("files")
        if (files.length() == 0) throw Failure(422, "Cal almenys una foto.")
        if (!body.isNull("projectId") && account.projects.none { it.first == body.getString("projectId") }) {
            throw Failure(404, "Projecte de destinació desconegut.")
        }
        val bytes = (0 until files.length()).sumOf { files.getJSONObject(it).getLong("size") }
        // Price: a base per job, a price per photo and per started MiB; the fast preset costs half.
        val full = 150 + 40 * files.length() + 10 * ((bytes + 1_048_575) / 1_048_576).toInt()
        val credits = if (preset == "gaussian-fast") full / 2 else full
        val q = Quote("q-" + UUID.randomUUID(), account, preset, files, credits, System.currentTimeMillis() + 15 * 60_000)
        quotes[q.id] = q
        return JSONObject().put("quoteId", q.id).put("engine", "gsplat").put("preset", preset)
            .put("estimatedCredits", credits).put("balance", account.credits)
            .put("priceEur", credits / 100.0).put("walletEur", account.credits / 100.0)
            .put("stripeDueEur", maxOf(0, credits - account.credits) / 100.0)
            .put("coveredByPlan", false).put("requiresStripeCheckout", credits > account.credits)
            .put("conditions", "Preu tancat durant 15 minuts. Es cobra del moneder en enviar el treball.")
            .put("expiresAtMillis", q.expires)
    }

    private fun create(account: Account, key: String, payload: JSONObject): JSONObject {
        jobsByKey[key]?.let { return JSONObject().put("jobId", it.id).put("state", it.state) }
        val quote = quotes[payload.optString("quoteId")]?.takeIf { it.account === account } ?: throw Failure(404, "Pressupost desconegut.")
        if (quote.expires < System.currentTimeMillis()) throw Failure(410, "El pressupost ha caducat.")
        val files = payload.getJSONArray("files")
        if (files.toString() != quote.files.toString()) throw Failure(422, "Els fitxers no coincideixen amb el pressupost.")
        val job = Job("job-" + UUID.randomUUID(), key, account, quote, payload)
        for (i in 0 until files.length()) {
            val f = files.getJSONObject(i)
            job.files[f.getString("id")] = Upload(f.getString("id"), f.getLong("size"), f.getString("sha256"))
        }
        jobs[job.id] = job
        jobsByKey[key] = job
        return JSONObject().put("jobId", job.id).put("state", job.state)
    }

    private fun append(upload: Upload, r: RecordedRequest): Long {
        val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(r.getHeader("Content-Range").orEmpty())
            ?: throw Failure(400, "Content-Range invàlid.")
        val (start, end, total) = range.destructured.toList().map(String::toLong)
        val bytes = r.body.readByteArray()
        if (total != upload.size || end - start + 1 != bytes.size.toLong()) throw Failure(422, "Mida del fragment incorrecta.")
        if (start != upload.data.size().toLong()) throw Failure(409, "Offset inesperat: el servidor en té ${upload.data.size()}.")
        if (sha256(bytes) != r.getHeader("X-Chunk-SHA256")) throw Failure(422, "SHA-256 del fragment incorrecte.")
        upload.data.write(bytes)
        if (upload.data.size().toLong() == upload.size && sha256(upload.data.toByteArray()) != upload.sha256) {
            upload.data.reset()
            throw Failure(422, "SHA-256 del fitxer incorrecte.")
        }
        return upload.data.size().toLong()
    }

    private fun submit(job: Job): JSONObject {
        if (job.state == "UPLOADING" && job.files.values.any { it.data.size().toLong() != it.size }) {
            throw Failure(409, "Falten fitxers per pujar.")
        }
        if (job.state == "UPLOADING" || job.state == "AWAITING_PAYMENT") {
            val credits = job.quote!!.credits
            if (job.paid || job.account.credits >= credits) {
                if (!job.paid) job.account.credits -= credits
                job.paid = true
                job.state = "QUEUED"
            } else {
                job.state = "AWAITING_PAYMENT"
            }
        }
        return status(job)
    }

    /** Each poll of a job in the server's hands moves it one state on; READY makes its result. */
    private fun advance(job: Job): JSONObject {
        job.state = when (job.state) {
            "QUEUED" -> "PROCESSING"
            "PROCESSING" -> "QUALITY_GATE"
            "QUALITY_GATE" -> "READY".also { job.result = splat(job.files.values.map { it.data.toByteArray() }) }
            else -> job.state
        }
        return status(job)
    }

    private fun status(job: Job): JSONObject {
        val uploaded = job.files.values.sumOf { it.data.size().toLong() }
        val total = job.files.values.sumOf { it.size }.coerceAtLeast(1)
        val progress = when (job.state) {
            "UPLOADING" -> (uploaded * 30 / total).toInt()
            "AWAITING_PAYMENT" -> 30
            "QUEUED" -> 40
            "PROCESSING" -> 60
            "QUALITY_GATE" -> 85
            "READY" -> 100
            else -> 0
        }
        return JSONObject().put("jobId", job.id).put("state", job.state).put("progress", progress)
            .put("finalCredits", if (job.state == "READY") job.quote!!.credits else JSONObject.NULL)
            .put("checkoutUrl", if (job.state == "AWAITING_PAYMENT") "${origin()}/checkout/${job.id}" else "")
    }

    private fun cancel(account: Account, key: String): JSONObject {
        val job = jobsByKey[key] ?: Job("job-" + UUID.randomUUID(), key, account, null, JSONObject()).also {
            // A request cancelled before it was created stays cancelled when it arrives.
            jobs[it.id] = it
            jobsByKey[key] = it
        }
        if (job.account !== account) throw Failure(404, "Petició desconeguda.")
        if (job.state !in setOf("READY", "FAILED", "REJECTED")) {
            if (job.paid && job.state != "CANCELLED") job.account.credits += job.quote!!.credits
            job.state = "CANCELLED"
        }
        return status(job)
    }

    private fun result(job: Job): MockResponse {
        val bytes = job.result ?: throw Failure(409, "El resultat encara no està llest.")
        val sent = if (corruptNextResult) bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte(); corruptNextResult = false } else bytes
        return MockResponse().setHeader("X-Model-Format", "splat").setHeader("X-Content-SHA256", sha256(bytes))
            .setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(sent))
    }

    private fun publish(job: Job, body: JSONObject): JSONObject {
        if (job.state != "READY") throw Failure(409, "El resultat encara no està llest.")
        val assetId = job.assetId ?: ("asset-" + UUID.randomUUID()).also { job.assetId = it }
        val projectId = if (job.payload.isNull("projectId")) job.account.projects.first().first else job.payload.getString("projectId")
        job.account.assets += JSONObject().put("id", assetId).put("projectId", projectId).put("mosaicId", body.opt("mosaicId"))
        return JSONObject().put("assetId", assetId).put("projectId", projectId)
    }

    private fun startFree(account: Account, body: JSONObject): JSONObject {
        if (!body.isNull("mosaicId") && account.mosaics.none { it.first == body.getString("mosaicId") }) {
            throw Failure(404, "Mosaic desconegut.")
        }
        if (!body.isNull("projectId") && account.projects.none { it.first == body.getString("projectId") }) {
            throw Failure(404, "Projecte desconegut.")
        }
        val upload = Free("up-" + UUID.randomUUID(), account, body, Upload("", body.getLong("size"), body.getString("sha256")))
        free[upload.id] = upload
        return JSONObject().put("uploadId", upload.id).put("chunkBytes", 256 * 1024).put("offset", 0)
    }

    private fun completeFree(upload: Free): JSONObject {
        if (upload.upload.data.size().toLong() != upload.upload.size) throw Failure(409, "La pujada no és completa.")
        val request = upload.request
        val projectId = if (request.isNull("projectId")) {
            ("prj-" + UUID.randomUUID()).also { upload.account.projects += it to request.getString("projectTitle") }
        } else request.getString("projectId")
        val assetId = "asset-" + UUID.randomUUID()
        upload.account.assets += JSONObject().put("id", assetId).put("projectId", projectId).put("mosaicId", request.opt("mosaicId"))
            .put("filename", request.getString("filename")).put("format", request.getString("format"))
            .put("role", request.getString("assetRole")).put("size", upload.upload.size).put("sha256", upload.upload.sha256)
        return JSONObject().put("projectId", projectId).put("taskId", "task-" + UUID.randomUUID()).put("assetId", assetId)
            .put("viewerUrl", "${origin()}/viewer/$assetId")
    }

    private fun <T> owned(value: T?): T = value ?: throw Failure(404, "Recurs desconegut.")

    private fun body(r: RecordedRequest) = JSONObject(r.body.readUtf8())

    private fun json(body: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * A .splat (32 bytes a splat: position, scale, RGBA, rotation) made from the photos: each
         * photo is sampled on a 16x16 grid and becomes a layer of splats coloured by its pixels.
         */
        fun splat(photos: List<ByteArray>): ByteArray {
            val out = ByteBuffer.allocate(photos.size * 256 * 32).order(ByteOrder.LITTLE_ENDIAN)
            photos.forEachIndexed { layer, bytes ->
                val image = ImageIO.read(ByteArrayInputStream(bytes))
                for (y in 0 until 16) for (x in 0 until 16) {
                    val rgb = image?.getRGB(x * image.width / 16, y * image.height / 16)
                        ?: (bytes[(y * 16 + x) * bytes.size / 256].toInt() and 0xff) * 0x010101
                    out.putFloat(x / 8f - 1f).putFloat(1f - y / 8f).putFloat(layer * 0.05f)
                    repeat(3) { out.putFloat(0.04f) }
                    out.put((rgb shr 16).toByte()).put((rgb shr 8).toByte()).put(rgb.toByte()).put(255.toByte())
                    out.put(255.toByte()).put(128.toByte()).put(128.toByte()).put(128.toByte())
                }
            }
            return out.array()
        }
    }
}
