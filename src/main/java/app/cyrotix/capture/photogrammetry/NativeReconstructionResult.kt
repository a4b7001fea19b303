/*
 * Immutable summary of one reconstruction run, built field by field by
 * NativePhotogrammetry.parseResult. The has flags report which outputs exist. Being a data class,
 * it supports value equality and copy with changed fields.
 */
package app.cyrotix.capture.photogrammetry

data class NativeReconstructionResult(
    val ok: Boolean,
    val message: String,
    val imagesTotal: Int,
    val imagesRegistered: Int,
    val sparsePoints: Int,
    val densePoints: Int,
    val meshTriangles: Int,
    val orthoWidth: Int,
    val orthoHeight: Int,
    val orthoGsdMetres: Double,
    val meanReprojError: Double,
    val scaleSource: String,
    val georeferenced: Boolean,
    val refLat: Double,
    val refLon: Double,
    val refAlt: Double,
    val hasPointCloud: Boolean,
    val hasMeshGlb: Boolean,
    val hasOrthophoto: Boolean,
    val hasDsm: Boolean,
    val hasColmapDataset: Boolean,
    val hasGaussianSplat: Boolean,
)
