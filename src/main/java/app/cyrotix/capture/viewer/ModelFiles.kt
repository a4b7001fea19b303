/*
 * Checks imported capture files before the viewer uses them, reading only headers and sizes
 * instead of decoding geometry. verifyAsset is the entry point for assets: it applies the 512 MiB
 * cap, then sends Gaussian formats to verify and point-cloud PLY, GLB and TIFF files to their own
 * header readers. Every check uses require, so a bad file surfaces as an exception.
 * inferRoleOnImport picks the role that verifyAsset later receives, and copyBoundedTo writes an
 * incoming stream to disk under a byte cap.
 */
package app.cyrotix.capture.viewer

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.zip.GZIPInputStream

object ModelFiles {
    /**
     * Gaussian files always pass through verify, so they stay under 96 MiB even when verifyAsset
     * allows more.
     */
    const val MAX_BYTES = 96L * 1024L * 1024L
    const val MAX_ASSET_BYTES = 512L * 1024L * 1024L
    const val MAX_SPLATS = 600_000
    const val MAX_POINTS = 5_000_000
    val formats = setOf("ply", "splat", "spz")
    val allFormats = setOf("ply", "splat", "spz", "glb", "tif", "tiff")

    /**
     * Returns the splat count for a lowercase Gaussian format, and throws when the file is empty,
     * too large, malformed, or holds zero or more than MAX_SPLATS splats.
     */
    fun verify(file: File, format: String): Int {
        require(file.length() in 1..MAX_BYTES) { "El fitxer supera el límit del visor o és buit." }
        val splats = when (format) {
            "ply" -> file.inputStream().buffered().use { readGaussianPly(it, file.length()) }
            "splat" -> {
                // SPLAT has no header, only 32-byte records, so 3,200 bytes give 100 splats while
                // 3,210 bytes fail.
                require(file.length() % 32L == 0L) { "SPLAT truncat." }
                (file.length() / 32L).toInt()
            }
            "spz" -> FileInputStream(file).use { GZIPInputStream(it).use { gzip ->
                readSpz(gzip, file.length())
            } }
            else -> throw IllegalStateException("Format Gaussian incompatible.")
        }
        // The SPLAT branch computes its count unchecked, so the bound is applied here for every
        // branch.
        require(splats in 1..MAX_SPLATS) { "El visor admet fins a $MAX_SPLATS splats." }
        return splats
    }

    /**
     * Returns splats for Gaussian formats, points for a point-cloud PLY, and 1 for GLB and TIFF,
     * whose readers only check headers. The format is matched case-insensitively, but role must
     * match exactly.
     */
    fun verifyAsset(file: File, format: String, role: String): Int {
        val normalized = format.lowercase(Locale.ROOT)
        require(file.isFile && file.length() in 1..MAX_ASSET_BYTES) { "El fitxer supera el límit de 512 MiB o és buit." }
        return when {
            // && binds tighter than ||, so SPLAT and SPZ are always Gaussian, while PLY is
            // Gaussian only with role "gaussian".
            normalized in setOf("splat", "spz") || normalized == "ply" && role == "gaussian" ->
                verify(file, normalized)
            normalized == "ply" -> file.inputStream().buffered().use { readPointCloudPly(it, file.length()) }
            normalized == "glb" -> file.inputStream().buffered().use { readGlb(it, file.length()) }
            normalized in setOf("tif", "tiff") -> file.inputStream().buffered().use { readTiff(it, file.length()) }
            else -> throw IllegalArgumentException("Format d’actiu no compatible: $format")
        }
    }

    /**
     * Runs the full Gaussian check on a PLY and swallows any failure, so an ASCII PLY, or one
     * lacking Gaussian attributes, becomes "pointcloud". Unknown formats default to "gaussian".
     */
    fun inferRoleOnImport(file: File, format: String, displayName: String): String {
        val normalized = format.lowercase(Locale.ROOT)
        return when (normalized) {
            "ply" -> if (runCatching { verify(file, "ply") > 0 }.getOrDefault(false)) "gaussian" else "pointcloud"
            "glb" -> "mesh"
            "tif", "tiff" -> {
                val name = displayName.lowercase(Locale.ROOT)
                // This is a substring test, so "site_dem.tif" becomes "dsm" and any name without
                // these fragments becomes "orthophoto".
                if (listOf("dsm", "mds", "dem", "elev").any { name.contains(it) }) "dsm" else "orthophoto"
            }
            else -> "gaussian"
        }
    }

    /**
     * Only the header is read. The body is judged by comparing its expected size with length.
     */
    private fun readGaussianPly(input: InputStream, length: Long): Int {
        val header = readPlyHeaderText(input)
        val lines = header.lineSequence().map { it.trim().replace('\t', ' ') }.toList()
        require(lines.first() == "ply" && "end_header" in lines && "format binary_little_endian 1.0" in lines) {
            "Cal un PLY Gaussian binari little-endian."
        }
        val elementIndex = lines.indexOfFirst { it.startsWith("element vertex ") }
        val nextElementIndex = lines.indexOfFirst { it.startsWith("element ") }
        // The first line starting with "element " must be the vertex line, so a file that declares
        // another element before vertex fails.
        require(elementIndex >= 0 && nextElementIndex == elementIndex) {
            "El PLY ha de començar amb l’element vertex."
        }
        val properties = lines.drop(elementIndex + 1)
            .takeWhile { !it.startsWith("element ") && it != "end_header" }
        val propertiesText = properties.filter { it.startsWith("property ") }
        // The row size covers every vertex property, not only the required ones. The fourteen
        // required floats alone give 56 bytes per row.
        val rowBytes = plyRowBytes(propertiesText)
        val required = setOf(
            "x", "y", "z", "opacity", "scale_0", "scale_1", "scale_2",
            "rot_0", "rot_1", "rot_2", "rot_3", "f_dc_0", "f_dc_1", "f_dc_2"
        )
        // Each required attribute must be declared as float or float32, so a double x fails here
        // even though plyRowBytes accepts it.
        for (name in required) require("property float $name" in propertiesText || "property float32 $name" in propertiesText) {
            "El PLY no conté els atributs Gaussian."
        }

        val count = lines[elementIndex].substringAfter("element vertex ").toInt()
        // The header reader only admits bytes 9 to 126, so each character is one byte and the
        // length is the data offset. With a 300-byte header and 1,000 rows of 56 bytes, at least
        // 56,300 bytes are needed, and trailing bytes are allowed.
        val dataOffset = header.length.toLong()
        require(count in 1..MAX_SPLATS && dataOffset + count.toLong() * rowBytes <= length) {
            "Dades PLY truncades o fora dels límits del visor."
        }
        return count
    }

    /**
     * Unlike the Gaussian reader, this accepts ASCII bodies and does not require vertex to be the
     * first element.
     */
    private fun readPointCloudPly(input: InputStream, length: Long): Int {
        val header = readPlyHeaderText(input)
        val lines = header.lineSequence().map { it.trim().replace('\t', ' ') }.toList()
        require(lines.firstOrNull() == "ply" && "end_header" in lines) { "Capçalera PLY invàlida." }
        val binary = "format binary_little_endian 1.0" in lines
        require(binary || "format ascii 1.0" in lines) { "Format PLY no admès." }
        val vertexIndex = lines.indexOfFirst { it.startsWith("element vertex ") }
        require(vertexIndex >= 0) { "El PLY no conté cap element vertex." }
        val properties = lines.drop(vertexIndex + 1)
            .takeWhile { !it.startsWith("element ") && it != "end_header" }
            .filter { it.startsWith("property ") }
        // The third token of a scalar property line, as in "property float x", is its name.
        val names = properties.mapNotNull { it.split(Regex("\\s+")).getOrNull(2) }.toSet()
        // Els tres eixos són obligatoris.
        require("x" in names && "y" in names && "z" in names) {
            "El PLY no conté coordenades x/y/z."
        }
        // A missing or non-numeric count becomes 0 and fails the range check below.
        val count = lines[vertexIndex].substringAfter("element vertex ").trim().toIntOrNull() ?: 0
        require(count in 1..MAX_POINTS) { "Nombre de punts PLY fora dels límits." }
        // Only binary rows have a fixed size, so ASCII bodies are not checked against the file
        // length.
        if (binary) {
            val dataOffset = header.length.toLong()
            require(dataOffset + count.toLong() * plyRowBytes(properties) <= length) {
                "Dades PLY binàries truncades."
            }
        }
        return count
    }

    /**
     * Reads byte by byte so the stream stops right after the header's final newline, at the first
     * data byte. After 16 KiB it returns without error, and callers then fail because "end_header"
     * is absent.
     */
    private fun readPlyHeaderText(input: InputStream): String {
        val header = StringBuilder()
        while (header.length < 16 * 1024) {
            val value = input.read()
            // End of stream (-1), control bytes below tab and bytes above 126 all fail.
            require(value in 9..126) { "Capçalera PLY invàlida." }
            header.append(value.toChar())
            // La capçalera acaba amb una línia "end_header" completa.
            if (value == '\n'.code && (header.endsWith("\nend_header\n") || header.endsWith("\nend_header\r\n"))) break
        }
        return header.toString()
    }

    /**
     * List properties have more than three tokens, so they fail here, and so does any unknown
     * type.
     */
    private fun plyRowBytes(properties: List<String>): Int {
        val sizes = mapOf(
            "float" to 4, "float32" to 4, "double" to 8, "float64" to 8,
            "char" to 1, "uchar" to 1, "int8" to 1, "uint8" to 1,
            "short" to 2, "ushort" to 2, "int16" to 2, "uint16" to 2,
            "int" to 4, "uint" to 4, "int32" to 4, "uint32" to 4
        )
        return properties.sumOf { property ->
            val fields = property.split(Regex("\\s+"))
            require(fields.size == 3 && fields[1] in sizes) { "Propietat PLY incompatible." }
            sizes.getValue(fields[1])
        }
    }

    /**
     * Checks the 12-byte header: magic value, version 2, and a declared length that must lie
     * between 20 and the file length.
     */
    private fun readGlb(input: InputStream, length: Long): Int {
        require(length >= 20) { "Fitxer GLB massa curt." }
        val header = ByteArray(12)
        var offset = 0
        while (offset < header.size) {
            val count = input.read(header, offset, header.size - offset)
            require(count > 0) { "GLB truncat." }
            offset += count
        }
        val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        // The reads happen in order: magic value first, then version, then length.
        require(buffer.int == 0x46546c67 && buffer.int == 2) { "Cal una malla glTF 2.0 binària (.glb)." }
        // Masking reads the length as unsigned, so values above 2 GiB do not turn negative.
        val declared = buffer.int.toLong() and 0xffff_ffffL
        require(declared in 20..length) { "Longitud GLB invàlida o truncada." }
        return 1
    }

    /**
     * Only the first four bytes are compared. GeoTIFF tags are never inspected.
     */
    private fun readTiff(input: InputStream, length: Long): Int {
        require(length >= 8) { "Fitxer GeoTIFF massa curt." }
        val header = ByteArray(8)
        var offset = 0
        while (offset < header.size) {
            val count = input.read(header, offset, header.size - offset)
            require(count > 0) { "GeoTIFF truncat." }
            offset += count
        }
        val little = header[0] == 'I'.code.toByte() && header[1] == 'I'.code.toByte() &&
            header[2] == 42.toByte() && header[3] == 0.toByte()
        val big = header[0] == 'M'.code.toByte() && header[1] == 'M'.code.toByte() &&
            header[2] == 0.toByte() && header[3] == 42.toByte()
        val bigTiff = header[0] == 'I'.code.toByte() && header[1] == 'I'.code.toByte() &&
            header[2] == 43.toByte() && header[3] == 0.toByte()
        require(little || big || bigTiff) { "Capçalera GeoTIFF / TIFF invàlida." }
        return 1
    }

    /**
     * Reads the header from the gzip stream, then counts the decompressed body to confirm its
     * exact size. compressedBytes is the on-disk size and only feeds the lower-bound check.
     */
    private fun readSpz(input: InputStream, compressedBytes: Long): Int {
        val headerBytes = ByteArray(16).also { buffer ->
            var offset = 0
            while (offset < buffer.size) {
                val count = input.read(buffer, offset, buffer.size - offset)
                require(count > 0) { "SPZ truncat." }
                offset += count
            }
        }
        val header = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN)
        // After magic value and version come the splat count and the degree byte. The last three
        // header bytes are left unread.
        require(header.int == 0x5053474e && header.int == 2) { "Cal un SPZ v2 (gzip)." }
        val count = header.int
        val degree = header.get().toInt()
        require(count in 1..MAX_SPLATS && degree in 0..3 && compressedBytes >= headerBytes.size + 2) {
            "SPZ fora dels límits del visor."
        }
        // Degree d gives (d+1)² − 1 coefficients of three bytes each: degree 0 gives 19 bytes per
        // splat, and degree 3 gives 19 + 45 = 64.
        val coeffs = (degree + 1) * (degree + 1) - 1
        // Bytes per splat segons el grau dels harmònics esfèrics.
        val bytesPerSplat = 19 + coeffs * 3
        var remaining = count.toLong() * bytesPerSplat
        // Es llegeixen les dades en blocs per comprovar-ne la mida exacta.
        val chunk = ByteArray(16 * 1024)
        while (remaining > 0) {
            // Each read asks for no more than the remaining bytes, so nothing past the expected
            // end is consumed before the trailing check.
            val readBytes = input.read(chunk, 0, minOf(remaining, chunk.size.toLong()).toInt())
            require(readBytes > 0) { "SPZ truncat." }
            remaining -= readBytes
        }
        // Any byte after the expected body fails, so the header count must match the data exactly.
        require(input.read() == -1) { "Dades SPZ més llargues del que indica la capçalera." }
        return count
    }
}

/** Copies this stream into [target] and fails, removing [target], once more than [maxBytes] arrive. */
fun InputStream.copyBoundedTo(target: File, maxBytes: Long): Long {
    var copied = 0L
    try {
        target.outputStream().use { output ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = read(buffer)
                if (count < 0) break
                copied += count
                // The crossing chunk is rejected before it is written. The limit is shown in whole
                // MiB, so 96 MiB reads 96.
                require(copied <= maxBytes) { "El fitxer supera el límit de ${maxBytes shr 20} MiB." }
                output.write(buffer, 0, count)
            }
        }
    } catch (e: Exception) {
        // use has already closed the stream, so the partial file is deleted for any exception and
        // the exception is rethrown unchanged.
        target.delete()
        throw e
    }
    return copied
}
