package slides

/**
 * Names a file's real kind from its first bytes, whatever its name or reported MIME type says.
 */
object FileSignature {

    /** The kind of the first [length] bytes of [header]; anything unrecognised is "unknown". */
    fun detect(header: ByteArray, length: Int): String {
        // Capping at the buffer size keeps a length larger than the array from reading past its
        // end.
        val n = minOf(length, header.size)
        // A header shorter than the pattern fails the match instead of throwing. Bytes are masked
        // to 0..255 because Kotlin bytes are signed.
        fun at(offset: Int, vararg bytes: Int) =
            n >= offset + bytes.size && bytes.indices.all { header[offset + it].toInt() and 0xFF == bytes[it] }
        fun ascii(offset: Int, text: String) = at(offset, *text.map { it.code }.toIntArray())
        // The first matching branch wins.
        return when {
            at(0, 0xFF, 0xD8, 0xFF) -> "jpeg"
            at(0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "png"
            ascii(0, "RIFF") && ascii(8, "WEBP") -> "webp"
            ascii(0, "GIF87a") || ascii(0, "GIF89a") -> "gif"
            ascii(0, "BM") -> "bmp"
            // HEIC is an ISO media file: a "ftyp" box at offset 4 whose brand is one of the HEIF ones.
            ascii(4, "ftyp") && listOf("heic", "heix", "hevc", "hevx", "heim", "heis", "mif1", "msf1")
                .any { ascii(8, it) } -> "heic"
            ascii(0, "%PDF-") -> "pdf"
            // Either of the two headers counts as zip.
            at(0, 0x50, 0x4B, 0x03, 0x04) || at(0, 0x50, 0x4B, 0x05, 0x06) -> "zip"
            else -> "unknown"
        }
    }

    /** The file extension for a kind that [detect] gives; "bin" for one it does not know. */
    fun extension(kind: String): String = when (kind) {
        "jpeg" -> "jpg"
        "png", "webp", "gif", "bmp", "heic", "pdf", "zip" -> kind
        else -> "bin"
    }
}
