package com.telsavex.lite

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import slides.FileSignature
import slides.SlideException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Image pipeline behind PageTools: device profiling, size and quality policy, content analysis,
 * decoding, and encoding of page images.
 */
object PageOptimizer {

  /** Longest side of page thumbnails, the same size PdfToImageModule uses. */
  private const val THUMBNAIL_MAX_DIMENSION = 320

  /**
   * The names are matched by parse, so renaming a constant changes which option strings select it.
   */
  enum class Mode {
    ORIGINAL, HIGH, STANDARD;

    companion object {
      /** Matches a mode name case-insensitively; null or an unknown name is the everyday STANDARD. */
      fun parse(value: String?): Mode = values().firstOrNull { it.name.equals(value, true) } ?: STANDARD
    }
  }

  /**
   * tier is 0, 1 or 2 as detectProfile sets it, and displayLong is never smaller than
   * displayShort.
   */
  data class DeviceProfile(val totalMemMb: Long, val memoryClassMb: Int, val lowRam: Boolean,
      val tier: Int, val displayLong: Int, val displayShort: Int, val sdk: Int)

  data class Policy(val maxDimension: Int, val quality: Int)

  data class Plan(val isGraphic: Boolean, val hasAlpha: Boolean, val contentClass: String)

  data class SourceInfo(val path: String, val bytes: Long, val ext: String, val reusable: Boolean)

  data class Result(val fileName: String, val width: Int, val height: Int, val bytes: Long,
      val sourceBytes: Long, val format: String, val quality: Int, val contentClass: String,
      val keptOriginal: Boolean, val psnr: Double)

  fun detectProfile(context: Context): DeviceProfile {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val info = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
    /**
     * totalMem is in bytes and the division floors, so a device reporting 3071.9 MiB counts as
     * 3071 and falls in tier 0.
     */
    val totalMb = info.totalMem / (1024L * 1024L)
    val lowRam = am.isLowRamDevice
    // RAM class: 0 below 3 GiB or on a low-RAM device, 1 below 6 GiB, 2 above.
    val tier = when {
      // A low-RAM device is tier 0 whatever its total memory.
      lowRam || totalMb < 3072 -> 0
      totalMb < 6144 -> 1
      else -> 2
    }
    val dm = context.resources.displayMetrics
    return DeviceProfile(totalMb, am.memoryClass, lowRam, tier,
      max(dm.widthPixels, dm.heightPixels), min(dm.widthPixels, dm.heightPixels), Build.VERSION.SDK_INT)
  }

  /**
   * Longest side for graphic and photo content, and the JPEG quality, per mode. ORIGINAL renders
   * like HIGH; a tier 0 device takes three quarters of each size.
   */
  fun buildPolicy(mode: Mode, profile: DeviceProfile, graphic: Boolean): Policy {
    val high = mode != Mode.STANDARD
    val size = when {
      high && graphic -> 3072
      high -> 2560
      graphic -> 2400
      else -> 2048
    }
    // The multiply comes before the divide, so tier 0 gets exact quarters: 2048 becomes 1536, 2400
    // becomes 1800 and 3072 becomes 2304.
    return Policy(if (profile.tier == 0) size * 3 / 4 else size, if (high) 92 else 82)
  }

  /** Render size for slides and PDF pages, which are graphic content. */
  fun targetDimension(mode: Mode, profile: DeviceProfile): Int = buildPolicy(mode, profile, true).maxDimension

  /**
   * Samples the pixels on a grid of about 48 points a side: few distinct colours, or neighbouring
   * samples that are mostly the same colour, mean a drawing or text page rather than a photo.
   */
  fun analyze(bitmap: Bitmap): Plan {
    // The step is at least 1, so an image under 48 px wide is sampled at every pixel. A 4000 px
    // side gives a step of 83 and 49 columns.
    val stepX = max(1, bitmap.width / 48)
    val stepY = max(1, bitmap.height / 48)
    val colours = HashSet<Int>()
    var samples = 0
    var flat = 0
    var translucent = false
    for (y in 0 until bitmap.height step stepY) {
      // This resets on every row, so flat counts only horizontal neighbours and the first sample
      // of a row never matches.
      var previous: Int? = null
      for (x in 0 until bitmap.width step stepX) {
        val pixel = bitmap.getPixel(x, y)
        // Any alpha below 255 counts, but transparency that falls between grid points is not seen.
        if (pixel ushr 24 != 0xFF) translucent = true
        colours.add(pixel)
        if (pixel == previous) flat++
        previous = pixel
        samples++
      }
    }
    // The image is graphic when there are 64 colours or fewer, or when at least half the samples
    // repeat their left neighbour.
    val graphic = colours.size <= 64 || flat * 2 >= samples
    // Both conditions must hold, so an ARGB bitmap whose samples are all opaque is still written
    // as JPEG.
    return Plan(graphic, bitmap.hasAlpha() && translucent, if (graphic) "graphic" else "photo")
  }

  /**
   * Decodes with the largest power-of-two subsampling that keeps the longer side at or above
   * target, in display orientation. The flag says whether the image was subsampled.
   */
  fun decodeScaled(path: String, target: Int): Pair<Bitmap, Boolean> {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only decode returns no bitmap and just fills outWidth and outHeight, which stay
    // non-positive for data it cannot read.
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
      throw SlideException("DECODE_FAILED", "Unreadable or corrupt image")
    }
    var sample = 1
    // A 6000 px long side with target 2048 gives sample 2, because 3000 >= 2048 and 1500 is not.
    // The longer side is used, so rotation does not change the choice.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2
    val decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply {
      inSampleSize = sample
      // ARGB_8888 keeps alpha and full colour for analyze and for PNG output.
      inPreferredConfig = Bitmap.Config.ARGB_8888
    }) ?: throw SlideException("DECODE_FAILED", "Could not decode image")
    val m = Matrix()
    when (exifOrientation(path)) {
      ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
      ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
      ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
      ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
      ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
      // The rotation is applied first and the mirror second; swapping them gives the other
      // diagonal flip.
      ExifInterface.ORIENTATION_TRANSPOSE -> { m.postRotate(90f); m.postScale(-1f, 1f) }
      ExifInterface.ORIENTATION_TRANSVERSE -> { m.postRotate(270f); m.postScale(-1f, 1f) }
      else -> return Pair(decoded, sample > 1)
    }
    // createBitmap can hand back the same instance, so the source is recycled only when a new
    // bitmap came out.
    val upright = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
    if (upright !== decoded) decoded.recycle()
    return Pair(upright, sample > 1)
  }

  /**
   * Any error reading EXIF counts as no orientation, so a missing or odd header never stops
   * decoding.
   */
  private fun exifOrientation(path: String): Int = try {
    ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
  } catch (_: Exception) {
    ExifInterface.ORIENTATION_UNDEFINED
  }

  fun hasExifRotation(path: String): Boolean = exifOrientation(path).let {
    // NORMAL, UNDEFINED and unreadable EXIF mean no rotation; every other value counts as rotated.
    it != ExifInterface.ORIENTATION_NORMAL && it != ExifInterface.ORIENTATION_UNDEFINED
  }

  /**
   * Writes the page as PNG when it has transparency, else as JPEG at the policy's quality. A
   * reusable source that is no larger than what was written is kept instead, byte for byte.
   */
  fun encodePage(bitmap: Bitmap, destBase: String, mode: Mode, profile: DeviceProfile, plan: Plan,
      source: SourceInfo?, prescaled: Boolean): Result {
    File(destBase).parentFile?.mkdirs()
    val png = plan.hasAlpha
    // PNG ignores the quality value; 100 is what is reported.
    val quality = if (png) 100 else buildPolicy(mode, profile, plan.isGraphic).quality
    val out = File(destBase + if (png) ".png" else ".jpg")
    FileOutputStream(out).use {
      check(bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, quality, it)) {
        "Could not write page image"
      }
    }
    // The page is always encoded first so its size can be compared. A subsampled decode never
    // keeps the source.
    if (source != null && source.reusable && !prescaled && source.bytes <= out.length()) {
      out.delete()
      // The kept copy takes the source's extension and replaces any earlier file of that name.
      val kept = File(source.path).copyTo(File("$destBase.${source.ext}"), overwrite = true)
      // The format comes from the kept file's own bytes, not from its extension.
      return Result(kept.name, bitmap.width, bitmap.height, kept.length(), source.bytes,
        detectFileType(kept), 100, plan.contentClass, true, 99.0)
    }
    return Result(out.name, bitmap.width, bitmap.height, out.length(), source?.bytes ?: 0L,
      if (png) "png" else "jpeg", quality, plan.contentClass, false, if (png) 99.0 else psnr(bitmap, out))
  }

  /** PSNR over RGB of the written file against the bitmap it was encoded from. */
  private fun psnr(bitmap: Bitmap, written: File): Double {
    // A written file that cannot be decoded back scores 0.0.
    val decoded = BitmapFactory.decodeFile(written.absolutePath) ?: return 0.0
    try {
      val a = IntArray(bitmap.width)
      val b = IntArray(bitmap.width)
      var sum = 0.0
      for (y in 0 until bitmap.height) {
        bitmap.getPixels(a, 0, bitmap.width, 0, y, bitmap.width, 1)
        decoded.getPixels(b, 0, bitmap.width, 0, y, bitmap.width, 1)
        for (x in a.indices) {
          // Only red, green and blue are compared; alpha does not count.
          for (shift in intArrayOf(16, 8, 0)) {
            val d = ((a[x] shr shift) and 0xFF) - ((b[x] shr shift) and 0xFF)
            sum += d * d
          }
        }
      }
      // An MSE of 1 gives 10·log10(65025), about 48.1 dB. A zero MSE is capped at 99 rather than
      // infinity.
      val mse = sum / (3.0 * bitmap.width * bitmap.height)
      return if (mse == 0.0) 99.0 else 10 * log10(255.0 * 255.0 / mse)
    } finally {
      decoded.recycle()
    }
  }

  /** A JPEG thumbnail of at most 320 px on its longer side; the given bitmap is left alone. */
  fun writeThumbnail(bitmap: Bitmap, thumbPath: String) {
    val out = File(thumbPath)
    out.parentFile?.mkdirs()
    // For 1000×700, s is 0.32, giving 320×224. When s >= 1 the bitmap is used as it is and never
    // enlarged.
    val s = THUMBNAIL_MAX_DIMENSION.toFloat() / max(bitmap.width, bitmap.height)
    val thumb = if (s < 1f) {
      Bitmap.createScaledBitmap(bitmap, max(1, (bitmap.width * s).roundToInt()),
        max(1, (bitmap.height * s).roundToInt()), true)
    } else bitmap
    try {
      FileOutputStream(out).use {
        check(thumb.compress(Bitmap.CompressFormat.JPEG, 82, it)) { "Could not write thumbnail" }
      }
    } finally {
      if (thumb !== bitmap) thumb.recycle()
    }
  }

  fun makeThumbnail(srcPath: String, thumbPath: String) {
    // decodeScaled keeps the longer side at or above 320 and upright, and writeThumbnail then
    // scales to exactly 320.
    val (bitmap, _) = decodeScaled(srcPath, THUMBNAIL_MAX_DIMENSION)
    try {
      writeThumbnail(bitmap, thumbPath)
    } finally {
      bitmap.recycle()
    }
  }

  /** The real kind of a file from its first 16 bytes. */
  fun detectFileType(file: File): String = FileInputStream(file).use {
    val header = ByteArray(16)
    // read returns -1 on an empty file; max turns that into length 0, which detects as "unknown".
    FileSignature.detect(header, max(0, it.read(header)))
  }
}
