// Stand-in for the Brush 3D Gaussian Splatting trainer's Android bindings (com.splats.brush, a Rust
// engine training on the GPU through Vulkan), which BrushTrainingService loads by reflection. It keeps
// the called surface: BrushConfig setters, BrushEngine.setProgressListener / start (static), and the
// listener's onProgress / onTrainingComplete. start reads the dataset ZIP (COLMAP text or binary model,
// or Nerfstudio transforms.json, plus its images) at once, so a bad dataset fails the call; then a worker
// thread runs the iterations, fitting one global splat scale and opacity to the scene's point spacing,
// reports each step, writes <exportPath>/<exportName> as a binary 3DGS PLY with one splat per 3D point
// (or per image, coloured by the image, when the dataset has no points) and completes.
package com.splats.brush

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import kotlin.math.cbrt
import kotlin.math.ln
import org.json.JSONObject

interface BrushProgressListener {
    fun onProgress(step: Int, totalSteps: Int)
    fun onTrainingComplete()
}

class BrushConfig {
    var totalTrainIters = 30_000
    var maxSplats = 10_000_000
    var maxResolution = 1920
    var shDegree = 3
    var maxSceneBatchCacheSize = ""
    var exportEvery = 5_000
    var exportPath = ""
    var exportName = "export.ply"
}

object BrushEngine {
    private class Splat(val x: Float, val y: Float, val z: Float, val rgb: Int)

    @Volatile private var listener: BrushProgressListener? = null

    @JvmStatic fun setProgressListener(progressListener: BrushProgressListener?) { listener = progressListener }

    @JvmStatic fun start(context: Context, dataset: Uri, config: BrushConfig) {
        val entries = LinkedHashMap<String, ByteArray>()
        checkNotNull(context.contentResolver.openInputStream(dataset)).use { input ->
            ZipInputStream(input).use { zip ->
                generateSequence { zip.nextEntry }.filter { !it.isDirectory }.forEach { entries[it.name.substringAfterLast('/')] = zip.readBytes() }
            }
        }
        val splats = (points(entries) ?: perImage(entries)).take(config.maxSplats)
        require(splats.isNotEmpty()) { "El conjunt no té punts ni imatges." }
        val target = File(config.exportPath, config.exportName)
        val events = listener
        thread(name = "brush-train", isDaemon = true) {
            // The scene's mean point spacing sets the scale every splat converges to.
            val span = maxOf(splats.maxOf { it.x } - splats.minOf { it.x }, splats.maxOf { it.y } - splats.minOf { it.y },
                splats.maxOf { it.z } - splats.minOf { it.z }).coerceAtLeast(0.01f)
            val goal = ln(span / cbrt(splats.size.toFloat()) / 2f)
            var logScale = 0f
            var opacity = 0f
            for (step in 1..config.totalTrainIters) {
                logScale += 0.01f * (goal - logScale)
                opacity += 0.01f * (2f - opacity)
                if (step % config.exportEvery == 0 || step == config.totalTrainIters) write(target, splats, logScale, opacity)
                events?.onProgress(step, config.totalTrainIters)
            }
            events?.onTrainingComplete()
        }
    }

    private fun points(entries: Map<String, ByteArray>): List<Splat>? {
        entries["points3D.txt"]?.let { bytes ->
            return String(bytes).lineSequence().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
                val f = line.trim().split(Regex("\\s+"))
                Splat(f[1].toFloat(), f[2].toFloat(), f[3].toFloat(), f[4].toInt() shl 16 or (f[5].toInt() shl 8) or f[6].toInt())
            }.toList().ifEmpty { null }
        }
        val bin = entries["points3D.bin"]?.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN) } ?: return null
        return List(bin.long.toInt()) {
            bin.long
            val splat = Splat(bin.double.toFloat(), bin.double.toFloat(), bin.double.toFloat(),
                (bin.get().toInt() and 255 shl 16) or (bin.get().toInt() and 255 shl 8) or (bin.get().toInt() and 255))
            bin.double
            bin.position(bin.position() + 8 * bin.long.toInt())
            splat
        }.ifEmpty { null }
    }

    /** Camera centres by image name, from COLMAP images.txt / images.bin or Nerfstudio transforms. */
    private fun centres(entries: Map<String, ByteArray>): Map<String, FloatArray> {
        val out = HashMap<String, FloatArray>()
        fun colmap(name: String, q: DoubleArray, t: DoubleArray) {
            val (w, x, y, z) = q.toList()
            // C = -R^T t, R from the unit quaternion.
            val r = arrayOf(doubleArrayOf(1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y)),
                doubleArrayOf(2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x)),
                doubleArrayOf(2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y)))
            out[name.substringAfterLast('/')] = FloatArray(3) { i -> (-(0..2).sumOf { k -> r[k][i] * t[k] }).toFloat() }
        }
        entries["images.txt"]?.let { bytes ->
            val lines = String(bytes).lines().filter { !it.startsWith("#") }
            for (line in lines.filterIndexed { i, _ -> i % 2 == 0 }) {
                val f = line.trim().split(Regex("\\s+")).takeIf { it.size >= 10 } ?: continue
                colmap(f[9], DoubleArray(4) { f[1 + it].toDouble() }, DoubleArray(3) { f[5 + it].toDouble() })
            }
        }
        entries["images.bin"]?.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN) }?.let { bin ->
            repeat(bin.long.toInt()) {
                bin.int
                val q = DoubleArray(4) { bin.double }
                val t = DoubleArray(3) { bin.double }
                bin.int
                val name = buildString { while (true) { val c = bin.get(); if (c == 0.toByte()) break; append(c.toInt().toChar()) } }
                bin.position(bin.position() + 24 * bin.long.toInt())
                colmap(name, q, t)
            }
        }
        (entries["transforms.json"] ?: entries["transforms_train.json"])?.let { bytes ->
            val frames = JSONObject(String(bytes)).getJSONArray("frames")
            for (i in 0 until frames.length()) {
                val frame = frames.getJSONObject(i)
                val m = frame.getJSONArray("transform_matrix")
                out[frame.getString("file_path").substringAfterLast('/')] = FloatArray(3) { m.getJSONArray(it).getDouble(3).toFloat() }
            }
        }
        return out
    }

    private fun perImage(entries: Map<String, ByteArray>): List<Splat> {
        val centres = centres(entries)
        val images = entries.filterKeys { n -> listOf(".jpg", ".jpeg", ".png").any { n.endsWith(it, true) } }
        return images.entries.mapIndexedNotNull { index, (name, bytes) ->
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = 8 })
                ?: return@mapIndexedNotNull null
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            val rgb = (0..2).map { c -> pixels.sumOf { it shr (16 - 8 * c) and 255 } / pixels.size }
            val c = centres[name] ?: floatArrayOf(index.toFloat(), 0f, 0f)
            Splat(c[0], c[1], c[2], rgb[0] shl 16 or (rgb[1] shl 8) or rgb[2])
        }
    }

    private fun write(target: File, splats: List<Splat>, logScale: Float, opacity: Float) {
        val names = listOf("x", "y", "z", "f_dc_0", "f_dc_1", "f_dc_2", "opacity", "scale_0", "scale_1", "scale_2", "rot_0", "rot_1", "rot_2", "rot_3")
        val header = "ply\nformat binary_little_endian 1.0\nelement vertex ${splats.size}\n" +
            names.joinToString("") { "property float $it\n" } + "end_header\n"
        val body = ByteBuffer.allocate(splats.size * 56).order(ByteOrder.LITTLE_ENDIAN)
        // Degree-0 spherical harmonics: colour = 0.5 + 0.2821 * f_dc.
        for (s in splats) {
            body.putFloat(s.x).putFloat(s.y).putFloat(s.z)
            for (shift in intArrayOf(16, 8, 0)) body.putFloat(((s.rgb shr shift and 255) / 255f - 0.5f) / 0.28209479f)
            body.putFloat(opacity).putFloat(logScale).putFloat(logScale).putFloat(logScale).putFloat(1f).putFloat(0f).putFloat(0f).putFloat(0f)
        }
        val partial = File(target.path + ".part")
        partial.outputStream().use { it.write(header.toByteArray()); it.write(body.array()) }
        check(partial.renameTo(target)) { "No s'ha pogut exportar el PLY." }
    }
}
