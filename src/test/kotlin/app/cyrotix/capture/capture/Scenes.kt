/*
 * Builds a fixed grayscale world, 640 × 320 seeded noise that is smoothed and stretched to the
 * full range. Tests cut 320 × 240 views from it, so the camera can be shifted by whole pixels and
 * the expected overlap is known exactly.
 */
package app.cyrotix.capture.capture

import android.graphics.Bitmap
import java.util.Random

/** A textured world (seeded noise smoothed by a box blur) and 320×240 views of it. */
object Scenes {
    private const val W = 640
    private const val H = 320

    /**
     * Separable box blur: a horizontal pass, then a vertical pass over its result. At the edges
     * only in-range neighbours are averaged, so border pixels divide by fewer than 2r + 1.
     */
    private fun blur(src: IntArray, r: Int): IntArray {
        var a = src
        for (horizontal in listOf(true, false)) {
            val b = a
            a = IntArray(W * H) { i ->
                val x = i % W
                val y = i / W
                val range = (-r..r).filter { if (horizontal) x + it in 0 until W else y + it in 0 until H }
                range.sumOf { b[if (horizontal) i + it else i + it * W] } / range.size
            }
        }
        return a
    }

    fun world(extraBlur: Int = 0): Bitmap {
        val random = Random(7)
        var luma = blur(IntArray(W * H) { random.nextInt(256) }, 4)
        val low = luma.min()
        val high = luma.max()
        // Stretches the blurred noise to 0..255; a pixel equal to low maps to 0 and one equal to
        // high maps to 255.
        luma = luma.map { (it - low) * 255 / (high - low) }.toIntArray()
        // The extra blur comes after stretching, so a blurred world keeps the same layout with
        // softer edges.
        if (extraBlur > 0) luma = blur(luma, extraBlur)
        // Multiplying by 0x010101 copies the gray into red, green and blue, and 0xFF shl 24 sets
        // full alpha.
        return Bitmap.createBitmap(luma.map { 0xFF shl 24 or (it * 0x010101) }.toIntArray(), W, H, Bitmap.Config.ARGB_8888)
    }

    /**
     * Built once and shared, so every default view comes from the same world.
     */
    private val sharp by lazy { world() }

    /**
     * For the view to fit inside the world, x can range over 0..320 and y over 0..80.
     */
    fun view(x: Int, y: Int = 0, from: Bitmap = sharp): Bitmap = Bitmap.createBitmap(from, x, y, 320, 240)
}
