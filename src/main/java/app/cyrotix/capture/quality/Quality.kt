package app.cyrotix.capture.quality

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** On-device quality analysis for a captured frame: sharpness and a perceptual fingerprint.
 *
 *  Uses only Android Bitmap/BitmapFactory operations. Images are decoded with power-of-two
 *  sampling so large photographs do not load at full resolution.
 */
object Quality {
    /** Advisory blur and blank threshold for sharpness. */
    const val LOW_SHARPNESS = 65.0

    /** Maximum Hamming distance between two dHash values for an image to count as a
     *  near-duplicate of another. */
    private const val NEAR_DUPLICATE_DISTANCE = 4

    /** True when two fingerprints are nearly the same view. */
    fun nearDuplicate(first: Long, second: Long): Boolean = (first xor second).countOneBits() <= NEAR_DUPLICATE_DISTANCE

    /** Decode [file] downsampled, then return its sharpness and fingerprint. Null on decode
     *  failure. */
    fun analyze(file: File): ImageQuality? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
        // When the bounds decode fails, outWidth and outHeight stay non-positive, so an unreadable
        // file returns null before any pixel decode.
        if (longEdge <= 0) return null
        var sample = 1
        // The sample stays a power of two. Example: a 4000 px long edge gives 4000, 2000, 1000,
        // 500, 250, so the sample is 16.
        while (longEdge / sample > 256) sample *= 2  // Keep the analysis bitmap small and fast.
        val small = BitmapFactory.decodeFile(
            file.path,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        return try {
            // Laplacian sharpness needs more resolution (96 px) than dHash (9×8).
            val scale = 96.0 / maxOf(small.width, small.height)
            val grayBitmap = Bitmap.createScaledBitmap(
                small,
                (small.width * scale).toInt().coerceAtLeast(3),
                (small.height * scale).toInt().coerceAtLeast(3),
                true,
            )
            val hashBitmap = Bitmap.createScaledBitmap(grayBitmap, 9, 8, true)
            try {
                val pixels = IntArray(grayBitmap.width * grayBitmap.height)
                grayBitmap.getPixels(pixels, 0, grayBitmap.width, 0, 0, grayBitmap.width, grayBitmap.height)
                val luma = IntArray(pixels.size) { gray(pixels[it]) }
                // laplacianVariance has its own 3×3 preconditions.
                val sharp = laplacianVariance(luma, grayBitmap.width, grayBitmap.height)
                val hashGray = IntArray(72)
                hashBitmap.getPixels(hashGray, 0, 9, 0, 0, 9, 8)
                ImageQuality(sharp, differenceHash(IntArray(72) { gray(hashGray[it]) }))
            } finally {
                // createScaledBitmap can return its source when the size already matches, so only
                // distinct bitmaps are recycled here.
                if (hashBitmap !== grayBitmap) hashBitmap.recycle()
                if (grayBitmap !== small) grayBitmap.recycle()
            }
        } finally {
            small.recycle()
        }
    }

    /** 64-bit difference hash from a 9×8 grayscale grid: compares adjacent horizontal
     *  samples and captures edge direction without depending on absolute brightness. */
    fun differenceHash(gray: IntArray): Long {
        require(gray.size == 9 * 8)
        var hash = 0L
        for (row in 0 until 8) {
            for (col in 0 until 8) {
                val left = gray[row * 9 + col]
                val right = gray[row * 9 + col + 1]
                // Comparisons run row-major, so the first pair ends up in the highest bit of the
                // hash.
                hash = (hash shl 1) or if (left > right) 1L else 0L
            }
        }
        return hash
    }

    /** Variance of the 3×3 Laplacian response over the interior of a width×height grayscale
     *  grid. */
    fun laplacianVariance(gray: IntArray, width: Int, height: Int): Double {
        require(width >= 3 && height >= 3 && gray.size == width * height)
        var sum = 0.0
        var sumSq = 0.0
        var n = 0
        // Only interior pixels are used. The require above makes n at least 1, so the division
        // below is never by zero.
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val i = y * width + x
                // 4-neighbour Laplacian response.
                val r = 4L * gray[i] - gray[i - 1] - gray[i + 1] - gray[i - width] - gray[i + width]
                sum += r
                sumSq += r.toDouble() * r
                n++
            }
        }
        val mean = sum / n
        // Rounding can make the variance slightly negative for near-uniform grids, so it is
        // clamped to zero.
        return (sumSq / n - mean * mean).coerceAtLeast(0.0)
    }

    /** Rec. 601 luma in 0..255 (fits Int). */
    private fun gray(argb: Int): Int {
        val r = (argb ushr 16) and 0xFF
        val g = (argb ushr 8) and 0xFF
        val b = argb and 0xFF
        // The weights sum to 256, so the shift keeps the result in 0..255. White gives 255×256 >>
        // 8 = 255.
        return (77 * r + 150 * g + 29 * b) ushr 8
    }
}
