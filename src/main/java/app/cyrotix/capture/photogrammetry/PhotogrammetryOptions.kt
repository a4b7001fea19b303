/*
 * Holds the settings for a local photogrammetry run and round-trips them through JSON. toJson
 * writes each field under its own property name, with enums stored by constant name. fromJson
 * reads them back using the same defaults as the constructor, so a missing key yields the default
 * value.
 */
package app.cyrotix.capture.photogrammetry

import org.json.JSONObject

data class PhotogrammetryOptions(
    val exportPointCloud: Boolean = true,
    val exportMesh: Boolean = true,
    val exportOrthophoto: Boolean = false,
    val exportDsm: Boolean = false,
    val aerialScene: Boolean = false,
    val quality: PhotogrammetryQuality = PhotogrammetryQuality.BALANCED,
    val maxImageSize: Int = 1600,
    val pointDensity: PointDensity = PointDensity.MEDIUM,
    val meshTextureSize: Int = 2048,
    val orthophotoGsdCm: Int = 0
) {
    /**
     * Enums are stored by constant name so fromJson can use valueOf. Renaming a constant makes
     * files saved earlier fall back to the default for that field.
     */
    fun toJson() = JSONObject()
        .put("exportPointCloud", exportPointCloud).put("exportMesh", exportMesh)
        .put("exportOrthophoto", exportOrthophoto).put("exportDsm", exportDsm).put("aerialScene", aerialScene)
        .put("quality", quality.name).put("maxImageSize", maxImageSize)
        .put("pointDensity", pointDensity.name).put("meshTextureSize", meshTextureSize)
        .put("orthophotoGsdCm", orthophotoGsdCm)

    companion object {
        // An unknown quality or density name makes valueOf throw; runCatching turns that into
        // BALANCED or MEDIUM. An empty JSONObject gives the all-default options.
        fun fromJson(j: JSONObject) = PhotogrammetryOptions(
            exportPointCloud = j.optBoolean("exportPointCloud", true),
            exportMesh = j.optBoolean("exportMesh", true),
            exportOrthophoto = j.optBoolean("exportOrthophoto", false),
            exportDsm = j.optBoolean("exportDsm", false),
            aerialScene = j.optBoolean("aerialScene", false),
            quality = runCatching { PhotogrammetryQuality.valueOf(j.optString("quality", "BALANCED")) }
                .getOrDefault(PhotogrammetryQuality.BALANCED),
            maxImageSize = j.optInt("maxImageSize", 1600),
            pointDensity = runCatching { PointDensity.valueOf(j.optString("pointDensity", "MEDIUM")) }
                .getOrDefault(PointDensity.MEDIUM),
            meshTextureSize = j.optInt("meshTextureSize", 2048),
            orthophotoGsdCm = j.optInt("orthophotoGsdCm", 0)
        )
    }
}
