package app.cyrotix.capture.local_training

import android.content.Context
import android.os.PowerManager
import java.io.File
import java.util.zip.ZipFile

private const val ARCHIVE_LIMIT = 256L * 1024L * 1024L

private const val MIB = 1024L * 1024L

private const val UNPACKED_LIMIT = 768L * 1024L * 1024L

internal fun canStartBrushVulkan(context: Context): Boolean {
    val readiness = inspectDevice(context)
    return readiness.abi.isEmpty() &&
        readiness.vulkanReported &&
        readiness.availableMemory >= 1536L * MIB &&
        readiness.availableStorage >= 512L * MIB &&
        (readiness.battery ?: 100) >= 15 &&
        (readiness.thermal ?: 0) < PowerManager.THERMAL_STATUS_SEVERE
}

internal fun verifyBudget(context: Context, initial: Boolean) {
    val readiness = inspectDevice(context)
    if (readiness.abi.isNotEmpty() || !readiness.vulkanReported) {
        throw IllegalStateException("Cal un dispositiu Android 12+ ARM64 amb Vulkan per al motor GPU Brush.")
    }
    if (readiness.availableMemory < (if (initial) 1536L else 256L) * MIB) {
        throw IllegalStateException("Memòria RAM disponible insuficient.")
    }
    if (readiness.availableStorage < (if (initial) 512L else 128L) * MIB) {
        throw IllegalStateException("Espai d’emmagatzematge lliure insuficient.")
    }
    if ((readiness.battery ?: 100) < if (initial) 15 else 10) {
        throw IllegalStateException("Bateria massa baixa per entrenar.")
    }
    if ((readiness.thermal ?: 0) >= PowerManager.THERMAL_STATUS_SEVERE) {
        throw IllegalStateException("Dispositiu massa calent per entrenar.")
    }
}

internal fun validateArchive(file: File) {
    require(file.length() in 1..ARCHIVE_LIMIT) { "ZIP fora del pressupost de 256 MiB." }
    ZipFile(file).use { archive ->
        val names = mutableSetOf<String>()
        var images = 0
        var unpacked = 0L
        for (entry in archive.entries()) {
            if (entry.isDirectory) continue
            val name = entry.name.trimEnd('/')
            // Reject empty, relative-traversal and backslash paths.
            require(name.isNotBlank() && name.split('/').none { it == "" || it == "." || it == ".." } && '\\' !in name) {
                "Ruta ZIP invàlida."
            }
            require(names.add(name) && names.size <= 1024) { "Índex ZIP invàlid." }
            val size = entry.size
            require(size in 0..(768L * 1024L * 1024L)) { "Índex ZIP invàlid." }
            unpacked += size
            require(unpacked <= UNPACKED_LIMIT) { "ZIP descomprimit massa gran." }
            if (name.endsWith(".jpg", true) || name.endsWith(".jpeg", true) || name.endsWith(".png", true)) {
                images++
            }
        }
        val leaves = names.map { it.substringAfterLast('/') }.toSet()
        val colmap = listOf("bin", "txt").any { "cameras.$it" in leaves && "images.$it" in leaves }
        val nerfstudio = "transforms.json" in leaves || "transforms_train.json" in leaves
        require((colmap || nerfstudio) && images in 2..250) {
            "Cal un ZIP COLMAP o Nerfstudio amb entre 2 i 250 imatges calibrades."
        }
    }
}
