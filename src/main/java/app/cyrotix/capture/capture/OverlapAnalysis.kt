package app.cyrotix.capture.capture

import androidx.camera.core.ImageProxy
import app.cyrotix.capture.quality.Quality
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

// Long edge of the luma grid: the 96 px that Quality.analyze measures LOW_SHARPNESS against.
private const val LUMA_EDGE = 96
// Largest shift searched, as a fraction of each side.
private const val MAX_SHIFT = 0.5
// Below this ZNCC the best shift is no match, so the overlap counts as zero.
private const val MIN_ZNCC = 0.5f
// Below this luma standard deviation the scene has too little texture to match.
private const val MIN_CONTRAST = 6.0
// Largest shift between consecutive frames that still counts as a steady camera.
private const val STEADY_SHIFT = 0.02f

/** Downsampled (box average), upright luma of an analysis frame, from plane 0 of YUV_420_888. */
internal fun lumaFrame(image: ImageProxy): LumaFrame {
    val plane = image.planes[0]
    val buffer = plane.buffer
    val step = ((maxOf(image.width, image.height) + LUMA_EDGE - 1) / LUMA_EDGE).coerceAtLeast(1)
    val w = image.width / step
    val h = image.height / step
    val box = IntArray(w * h)
    for (y in 0 until h) for (x in 0 until w) {
        var sum = 0
        for (j in 0 until step) {
            val row = (y * step + j) * plane.rowStride
            for (i in 0 until step) sum += buffer.get(row + (x * step + i) * plane.pixelStride).toInt() and 0xFF
        }
        box[y * w + x] = sum / (step * step)
    }
    // Turned clockwise by rotationDegrees, so the grid (and its ghost) is upright like the preview.
    val rotation = image.imageInfo.rotationDegrees
    val ow = if (rotation % 180 == 0) w else h
    val oh = if (rotation % 180 == 0) h else w
    val pixels = IntArray(ow * oh) { o ->
        val x = o % ow
        val y = o / ow
        when (rotation) {
            90 -> box[(h - 1 - x) * w + y]
            180 -> box[(h - 1 - y) * w + (w - 1 - x)]
            270 -> box[x * w + (w - 1 - y)]
            else -> box[o]
        }
    }
    return LumaFrame(ow, oh, pixels, Quality.laplacianVariance(pixels, ow, oh))
}

/** Shift of a frame against a reference, as fractions of its width and height, with its ZNCC. */
internal class Shift(val dx: Float, val dy: Float, val zncc: Float)

/** Best ZNCC shift of [current] against [reference]: a step-2 search, then refined by one pixel. */
internal fun estimateShift(reference: LumaFrame, current: LumaFrame): Shift {
    val w = current.width
    val h = current.height
    if (reference.width != w || reference.height != h) return Shift(1f, 1f, 0f)
    val maxX = (w * MAX_SHIFT).toInt()
    val maxY = (h * MAX_SHIFT).toInt()
    var bestX = 0
    var bestY = 0
    var best = -2f
    fun consider(sx: Int, sy: Int) {
        if (abs(sx) > maxX || abs(sy) > maxY) return
        val score = zncc(reference, current, sx, sy)
        if (score > best) {
            best = score
            bestX = sx
            bestY = sy
        }
    }
    for (sy in -maxY..maxY step 2) for (sx in -maxX..maxX step 2) consider(sx, sy)
    val coarseX = bestX
    val coarseY = bestY
    for (sy in coarseY - 1..coarseY + 1) for (sx in coarseX - 1..coarseX + 1) consider(sx, sy)
    return Shift(bestX.toFloat() / w, bestY.toFloat() / h, best)
}

/** ZNCC where current(x, y) meets reference(x + sx, y + sy); 0 when either side is flat. */
private fun zncc(reference: LumaFrame, current: LumaFrame, sx: Int, sy: Int): Float {
    val w = current.width
    var n = 0L
    var sa = 0L
    var sb = 0L
    var saa = 0L
    var sbb = 0L
    var sab = 0L
    for (y in maxOf(0, -sy) until minOf(current.height, current.height - sy)) {
        for (x in maxOf(0, -sx) until minOf(w, w - sx)) {
            val a = current.pixels[y * w + x].toLong()
            val b = reference.pixels[(y + sy) * w + x + sx].toLong()
            n++
            sa += a
            sb += b
            saa += a * a
            sbb += b * b
            sab += a * b
        }
    }
    val varA = (n * saa - sa * sa).toDouble()
    val varB = (n * sbb - sb * sb).toDouble()
    if (varA <= 0.0 || varB <= 0.0) return 0f
    return ((n * sab - sa * sb) / sqrt(varA * varB)).toFloat()
}

/** Overlap % of a frame shifted by [shift]; zero when the shift is no match. */
internal fun overlapPercent(shift: Shift): Int =
    if (shift.zncc < MIN_ZNCC) 0 else ((1 - abs(shift.dx)) * (1 - abs(shift.dy)) * 100).roundToInt()

/** Zone of an overlap %: photogrammetry wants roughly 65–85 % between neighbouring shots. */
internal fun overlapZone(percent: Int): OverlapZone = when {
    percent > 85 -> OverlapZone.TOO_HIGH
    percent >= 65 -> OverlapZone.OPTIMAL
    percent >= 50 -> OverlapZone.MARGINAL
    else -> OverlapZone.TOO_LOW
}

private fun contrast(frame: LumaFrame): Double {
    val mean = frame.pixels.average()
    return sqrt(frame.pixels.sumOf { (it - mean) * (it - mean) } / frame.pixels.size)
}

/** Reads each analysis frame against the last shot; [lastShot] is set by the screen on each photo. */
internal class OverlapTracker {
    @Volatile var lastShot: LumaFrame? = null
    @Volatile var latest: LumaFrame? = null

    fun read(frame: LumaFrame, mode: CaptureDriveMode): OverlapReading {
        val previous = latest
        latest = frame
        val steady = previous != null && estimateShift(previous, frame).let {
            it.zncc >= MIN_ZNCC && abs(it.dx) <= STEADY_SHIFT && abs(it.dy) <= STEADY_SHIFT
        }
        val shot = lastShot
            ?: return OverlapReading(null, OverlapZone.FIRST_SHOT, sharpness = frame.sharpness, isSteady = steady)
        // A flat frame is also unsharp, so texture is judged before blur.
        val zone = when {
            contrast(frame) < MIN_CONTRAST -> OverlapZone.LOW_TEXTURE
            frame.sharpness < Quality.LOW_SHARPNESS -> OverlapZone.BLURRY
            else -> null
        }
        if (zone != null) return OverlapReading(null, zone, sharpness = frame.sharpness, isSteady = steady)
        val shift = estimateShift(shot, frame)
        val percent = overlapPercent(shift)
        val overlap = overlapZone(percent)
        return OverlapReading(
            overlapPct = percent,
            zone = overlap,
            dxNorm = shift.dx,
            dyNorm = shift.dy,
            zncc = shift.zncc,
            sharpness = frame.sharpness,
            isSteady = steady,
            shouldAutoShoot = mode == CaptureDriveMode.AUTO_OVERLAP && overlap == OverlapZone.OPTIMAL && steady,
        )
    }
}
