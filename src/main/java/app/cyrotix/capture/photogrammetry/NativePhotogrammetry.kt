/*
 * Loads the native OpenCV and photogrammetry libraries once and exposes two native entry points:
 * build info and a full reconstruction run. It also decodes a JSON report into
 * NativeReconstructionResult. Nothing loads when the object is first touched; only reading
 * `loaded` through isAvailable does. So isAvailable must run and return true before either
 * external function is called.
 */
package app.cyrotix.capture.photogrammetry

import org.json.JSONObject

object NativePhotogrammetry {
    /**
     * Evaluated on first access only, and the result is cached. Any Throwable from either load,
     * such as UnsatisfiedLinkError, yields false. A failed load is not retried for the life of the
     * process.
     */
    private val loaded: Boolean by lazy {
        try {
            System.loadLibrary("opencv_java4")
            System.loadLibrary("cyrotix_photogrammetry")
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * The first call triggers the library loading in the lazy initializer above.
     */
    fun isAvailable(): Boolean = loaded

    /**
     * Each missing key falls back to a default: false, zero, an empty message, or "none" for
     * scaleSource. Text that is not a JSON object makes the JSONObject constructor throw
     * JSONException.
     */
    fun parseResult(rawJson: String): NativeReconstructionResult {
        val json = JSONObject(rawJson)
        return NativeReconstructionResult(
            ok = json.optBoolean("ok", false),
            message = json.optString("message", ""),
            imagesTotal = json.optInt("imagesTotal", 0),
            imagesRegistered = json.optInt("imagesRegistered", 0),
            sparsePoints = json.optInt("sparsePoints", 0),
            densePoints = json.optInt("densePoints", 0),
            meshTriangles = json.optInt("meshTriangles", 0),
            orthoWidth = json.optInt("orthoWidth", 0),
            orthoHeight = json.optInt("orthoHeight", 0),
            orthoGsdMetres = json.optDouble("orthoGsdMetres", 0.0),
            meanReprojError = json.optDouble("meanReprojError", 0.0),
            scaleSource = json.optString("scaleSource", "none"),
            georeferenced = json.optBoolean("georeferenced", false),
            refLat = json.optDouble("refLat", 0.0),
            refLon = json.optDouble("refLon", 0.0),
            refAlt = json.optDouble("refAlt", 0.0),
            hasPointCloud = json.optBoolean("hasPointCloud", false),
            hasMeshGlb = json.optBoolean("hasMeshGlb", false),
            hasOrthophoto = json.optBoolean("hasOrthophoto", false),
            hasDsm = json.optBoolean("hasDsm", false),
            hasColmapDataset = json.optBoolean("hasColmapDataset", false),
            hasGaussianSplat = json.optBoolean("hasGaussianSplat", false),
        )
    }

    /**
     * A single-method fun interface, so a Kotlin lambda can be passed as the listener.
     */
    fun interface ProgressListener {
        fun onProgress(stage: String, fraction: Float): Boolean
    }

    external fun buildInfo(): String

    /**
     * Declared external, so calling it before the libraries are loaded throws
     * UnsatisfiedLinkError.
     */
    external fun reconstruct(
        outputDir: String,
        imageRoot: String,
        imagePaths: Array<String>,
        imageWidths: IntArray,
        imageHeights: IntArray,
        focalPx: DoubleArray,
        latitudes: DoubleArray,
        longitudes: DoubleArray,
        altitudes: DoubleArray,
        hasGps: BooleanArray,
        featureMaxSide: Int,
        maxFeatures: Int,
        matchWindow: Int,
        dense: Boolean,
        denseMaxSide: Int,
        maxDenseImages: Int,
        exportPointCloud: Boolean,
        exportMesh: Boolean,
        exportOrthophoto: Boolean,
        exportDsm: Boolean,
        exportUndistortedColmap: Boolean,
        exportGaussianSplatFallback: Boolean,
        aerialScene: Boolean,
        meshTextureSize: Int,
        orthophotoGsdMetres: Double,
        hasFallbackGps: Boolean,
        fallbackLat: Double,
        fallbackLon: Double,
        fallbackAlt: Double,
        progressListener: ProgressListener?,
    ): String
}
