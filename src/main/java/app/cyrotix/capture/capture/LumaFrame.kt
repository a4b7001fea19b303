package app.cyrotix.capture.capture

import android.graphics.Bitmap

// Trama en escala de grisos: [pixels] són luminàncies de mida [width]×[height].
// [sharpness] és la mesura de nitidesa de la trama.
data class LumaFrame(
    val width: Int,
    val height: Int,
    val pixels: IntArray,
    val sharpness: Double,
) {
    // Diagnòstic: la mateixa imatge de luminància re-tenyida en un to verdós, opaca.
    fun toGhostBitmap(): Bitmap {
        // The output array is sized from width×height, which createBitmap needs as its minimum
        // length.
        val px = IntArray(width * height)
        for (i in pixels.indices) {
            val l = pixels[i].coerceIn(0, 255).toFloat()
            val r = (l * 0.78f).toInt().coerceIn(0, 255)
            // Green is boosted above 1, so it clips from luma 243 up: 250 gives r 195, g 255, b
            // 180.
            val g = (l * 1.05f).toInt().coerceIn(0, 255)
            val b = (l * 0.72f).toInt().coerceIn(0, 255)
            // Alpha is forced to 255, so every pixel is opaque.
            px[i] = 0xFF shl 24 or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888)
    }
}
