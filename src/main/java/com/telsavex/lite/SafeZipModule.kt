/*
 * Unpacks a zip archive into a destination folder on a background thread, settling a promise with
 * the destination path or a ZIP_EXTRACT_ERROR rejection. Entries are streamed in archive order
 * from one ZipInputStream; each is checked against the canonical destination before anything is
 * written, and decompressed bytes are counted across all entries against a 1 GiB cap.
 */
package com.telsavex.lite

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

class SafeZipModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "SafeZip"

    companion object {
        private const val BUFFER_SIZE = 8192
        /**
         * The cap applies to bytes actually decompressed across the whole archive, so sizes
         * claimed in entry headers play no part.
         */
        private const val MAX_TOTAL_EXTRACTED_BYTES = 1024L * 1024L * 1024L
    }

    @ReactMethod
    fun extractArchive(sourcePath: String, destinationDir: String, promise: Promise) {
        Thread {
            try {
                val source = File(sourcePath.removePrefix("file://"))
                val destination = File(destinationDir.removePrefix("file://"))
                if (!source.exists()) throw IllegalStateException("Archive does not exist.")
                if (!destination.exists() && !destination.mkdirs()) {
                    throw IllegalStateException("Could not create extraction directory.")
                }

                val destinationCanonical = destination.canonicalPath
                val buffer = ByteArray(BUFFER_SIZE)
                var totalBytes = 0L

                ZipInputStream(BufferedInputStream(FileInputStream(source), BUFFER_SIZE)).use { input ->
                    var entry = input.nextEntry
                    while (entry != null) {
                        val target = File(destination, entry.name)
                        // canonicalPath resolves .. segments and symlinked folders, so an entry
                        // such as ../x is judged by where it would really land.
                        val targetCanonical = target.canonicalPath
                        // Reject entries whose resolved path leaves the destination directory.
                        val insideDestination = targetCanonical.startsWith(
                            destinationCanonical + File.separator,
                        ) || targetCanonical == destinationCanonical
                        // The trailing separator keeps a sibling such as /data/out2 from passing
                        // as inside /data/out; the equality case admits an entry naming the folder
                        // itself.
                        if (!insideDestination) {
                            throw IllegalStateException("Archive entry escapes destination directory: ${entry.name}")
                        }

                        if (entry.isDirectory) {
                            target.mkdirs()
                        } else {
                            // Archives need not list parent folders before their files, so missing
                            // parents are created here.
                            target.parentFile?.let { parent ->
                                if (!parent.exists()) parent.mkdirs()
                            }
                            // An existing file at the target is overwritten, so a later entry with
                            // a duplicate name wins.
                            BufferedOutputStream(FileOutputStream(target)).use { output ->
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // The check runs before writing, so the chunk that crosses the
                                    // cap is never written.
                                    totalBytes += read
                                    if (totalBytes > MAX_TOTAL_EXTRACTED_BYTES) {
                                        throw IllegalStateException("Archive is too large once extracted.")
                                    }
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                        input.closeEntry()
                        entry = input.nextEntry
                    }
                }

                promise.resolve(destinationDir)
            } catch (error: Exception) {
                promise.reject("ZIP_EXTRACT_ERROR", error.message, error)
            }
        }.start()
    }
}
