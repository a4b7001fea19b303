/*
 * Holds settings for local Gaussian splat training and converts them to and from JSON. fromJson
 * fills absent keys with the constructor defaults and clamps each number into a fixed range.
 * toJson writes values unchanged, so a directly constructed instance can hold unclamped numbers.
 */
package app.cyrotix.capture.photogrammetry

import org.json.JSONObject

data class GaussianLocalOptions(
    val iterations: Int = 1500,
    val maxSplats: Int = 100_000,
    val maxResolution: Int = 960,
    val preferVulkanTrainer: Boolean = true,
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("iterations", iterations)
            .put("maxSplats", maxSplats)
            .put("maxResolution", maxResolution)
            .put("preferVulkanTrainer", preferVulkanTrainer)

    companion object {
        fun fromJson(json: JSONObject): GaussianLocalOptions =
            GaussianLocalOptions(
                iterations = json.optInt("iterations", 1500).coerceIn(300, 6000),
                maxSplats = json.optInt("maxSplats", 100_000).coerceIn(10_000, 500_000),
                maxResolution = json.optInt("maxResolution", 960).coerceIn(480, 1600),
                preferVulkanTrainer = json.optBoolean("preferVulkanTrainer", true),
            )
    }
}
