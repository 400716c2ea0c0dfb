package com.telsavex.lite

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.FileOutputStream

import kotlin.math.max

class PdfToImageModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "PdfToImage"

    companion object {
        /**
         * Long-side limit in pixels for normalized images and rendered PDF pages; being a Float,
         * it makes the scale divisions below floating-point.
         */
        private const val MAX_PAGE_DIMENSION = 2048f
        /**
         * Long-side limit in pixels for thumbnails; as an Int it needs an explicit Float
         * conversion where the scale is computed.
         */
        private const val THUMBNAIL_MAX_DIMENSION = 320
    }

    /**
     * Resolves with destPath exactly as given, prefix included; the file is always JPEG at quality
     * 90 whatever extension destPath has.
     */
    @ReactMethod
    fun normalizeImage(sourcePath: String, destPath: String, promise: Promise) {
        Thread {
            // decoded is set only when a smaller copy replaces the sampled bitmap, so the finally
            // block can tell the two apart and recycle each once.
            var decoded: Bitmap? = null
            var bitmap: Bitmap? = null
            try {
                val source = File(sourcePath.removePrefix("file://"))
                val output = File(destPath.removePrefix("file://"))
                if (!source.exists()) throw IllegalStateException("Source image does not exist.")
                output.parentFile?.let { dir ->
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw IllegalStateException("Could not create image folder.")
                    }
                }

                // With inJustDecodeBounds no pixels are allocated and only outWidth and outHeight
                // are filled; sizes of zero or below mean the file could not be parsed.
                val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(source.absolutePath, boundsOptions)
                if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
                    throw IllegalStateException("Unreadable or corrupt image.")
                }

                // Doubles the sample size while halving the long side once more would still reach
                // 2048, using integer division: 6000x4000 tests 3000 (double to 2), then 1500
                // (stop), so it decodes at about 3000x2000.
                var sampleSize = 1
                while (max(boundsOptions.outWidth, boundsOptions.outHeight) /
                    (sampleSize * 2) >= MAX_PAGE_DIMENSION
                ) {
                    sampleSize *= 2
                }

                val decodeOptions = BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                bitmap = BitmapFactory.decodeFile(source.absolutePath, decodeOptions)
                    ?: throw IllegalStateException("Could not decode image.")

                // Finishes the reduction: for a 3000-pixel decode the scale is about 0.683, giving
                // roughly 2048x1365; a scale of 1 or more leaves the bitmap as is, so small images
                // are never enlarged.
                val scale = MAX_PAGE_DIMENSION / max(bitmap.width, bitmap.height)
                if (scale < 1f) {
                    decoded = bitmap
                    // max(..., 1) keeps a very thin image from getting a zero-pixel side, which
                    // createScaledBitmap rejects.
                    bitmap = Bitmap.createScaledBitmap(
                        decoded,
                        max((decoded.width * scale).toInt(), 1),
                        max((decoded.height * scale).toInt(), 1),
                        true,
                    )
                }

                FileOutputStream(output).use {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)) {
                        throw IllegalStateException("Could not write image.")
                    }
                }
                promise.resolve(destPath)
            } catch (error: Exception) {
                promise.reject("IMAGE_NORMALIZE_ERROR", error.message, error)
            } finally {
                // createScaledBitmap may return its input when the size is unchanged, making
                // bitmap and decoded one object; the identity check leaves it to the next line so
                // it is recycled only once.
                if (bitmap != null && bitmap !== decoded && !bitmap.isRecycled) {
                    bitmap.recycle()
                }
                if (decoded != null && !decoded.isRecycled) decoded.recycle()
            }
        }.start()
    }

    /**
     * Resolves with destPath as given after writing a JPEG at quality 82.
     */
    @ReactMethod
    fun generateThumbnail(sourcePath: String, destPath: String, promise: Promise) {
        Thread {
            try {
                val source = File(sourcePath.removePrefix("file://"))
                val output = File(destPath.removePrefix("file://"))
                if (!source.exists()) throw IllegalStateException("Source image does not exist.")
                output.parentFile?.let { dir ->
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw IllegalStateException("Could not create thumbnail directory.")
                    }
                }

                val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(source.absolutePath, boundsOptions)
                if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
                    throw IllegalStateException("Unreadable or corrupt image.")
                }

                // Unlike normalizeImage, both sides must stay at or above 320 after another
                // halving, so the short side decides: 4000x3000 goes through 2 and 4 to 8
                // (500x375), stopping because 3000/16 is 187.
                var sampleSize = 1
                while (boundsOptions.outWidth / (sampleSize * 2) >= THUMBNAIL_MAX_DIMENSION &&
                    boundsOptions.outHeight / (sampleSize * 2) >= THUMBNAIL_MAX_DIMENSION
                ) {
                    sampleSize *= 2
                }

                val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                val decoded = BitmapFactory.decodeFile(source.absolutePath, decodeOptions)
                    ?: throw IllegalStateException("Could not decode image for thumbnail generation.")
                // toFloat prevents Int division, which would give 0 for any image over 320 pixels;
                // for 500x375 the scale is 0.64, giving 320x240.
                val scale = THUMBNAIL_MAX_DIMENSION / max(decoded.width, decoded.height).toFloat()
                // When a new bitmap is made the sampled one is recycled at once, so only the
                // thumbnail stays in memory during the write.
                val bitmap = if (scale < 1f) {
                    Bitmap.createScaledBitmap(
                        decoded,
                        max((decoded.width * scale).toInt(), 1),
                        max((decoded.height * scale).toInt(), 1),
                        true,
                    ).also { if (it !== decoded) decoded.recycle() }
                } else {
                    decoded
                }

                FileOutputStream(output).use {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 82, it)) {
                        throw IllegalStateException("Could not write thumbnail.")
                    }
                }
                bitmap.recycle()
                promise.resolve(destPath)
            } catch (error: Exception) {
                promise.reject("THUMBNAIL_ERROR", error.message, error)
            }
        }.start()
    }

    /**
     * Resolves with an array of bare JPEG file names, one per page in page order.
     */
    @ReactMethod
    fun renderPdfToImages(pdfPath: String, outputDir: String, promise: Promise) {
        Thread {
            var fileDescriptor: ParcelFileDescriptor? = null
            var renderer: PdfRenderer? = null
            val output = File(outputDir.removePrefix("file://"))
            val createdFiles = mutableListOf<String>()
            try {
                val pdf = File(pdfPath.removePrefix("file://"))
                if (!output.exists() && !output.mkdirs()) {
                    throw IllegalStateException("Could not create PDF output directory.")
                }

                fileDescriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)
                renderer = PdfRenderer(fileDescriptor)
                val results = Arguments.createArray()
                // The millisecond timestamp keeps names from separate runs into the same folder
                // apart unless two runs start in the same millisecond.
                val prefix = "pdf_${System.currentTimeMillis()}"

                for (pageIndex in 0 until renderer.pageCount) {
                    // use closes each page before the next openPage, as PdfRenderer allows only
                    // one open page at a time.
                    renderer.openPage(pageIndex).use { page ->
                        val scale = MAX_PAGE_DIMENSION / max(page.width, page.height)
                        // Page sizes are in points and the scale may exceed 1, so each page is
                        // drawn with its long side near 2048 pixels: an A4 page of 595x842 scales
                        // by about 2.43 to about 1447x2048.
                        val width = max((page.width * scale).toInt(), 1)
                        val height = max((page.height * scale).toInt(), 1)
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        // The renderer paints only what the page draws, so filling white first
                        // makes unpainted areas white in the JPEG, which cannot store
                        // transparency.
                        bitmap.eraseColor(android.graphics.Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)

                        val fileName = "${prefix}_$pageIndex.jpg"
                        val pageFile = File(output, fileName)
                        // Only bare file names are returned and tracked; callers join them with
                        // outputDir. A page is tracked before it is written, so a failed write is
                        // removed too.
                        createdFiles.add(fileName)
                        FileOutputStream(pageFile).use {
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it)) {
                                throw IllegalStateException("Could not write PDF page image.")
                            }
                        }
                        bitmap.recycle()
                        results.pushString(fileName)
                    }
                }

                promise.resolve(results)
            } catch (error: Exception) {
                // Deletes every tracked page, including a partly written last one, before
                // rejecting; finally still closes the renderer and descriptor.
                createdFiles.forEach { File(output, it).delete() }
                promise.reject("PDF_RENDER_ERROR", error.message, error)
            } finally {
                renderer?.close()
                fileDescriptor?.close()
            }
        }.start()
    }
}
