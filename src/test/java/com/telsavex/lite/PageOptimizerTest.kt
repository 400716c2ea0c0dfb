/*
 * Checks PageOptimizer's policy and analysis directly, and the optimizeImage, makeThumbnail and
 * renderSlide calls of PageToolsModule end to end on files in a temporary folder. Sizes are
 * compared with limits computed from the profile detected on the test device, so the assertions
 * hold whatever its RAM tier. Results come back as ReadableMap and are read through toHashMap.
 */
package com.telsavex.lite

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.ExifInterface
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageOptimizerTest {
  @get:Rule val tmp = TemporaryFolder()
  private val context = reactContext()
  private val tools: PageToolsModule = moduleOf(PageToolsPackage(), context)
  /**
   * Real profile of the Robolectric device; tier 0 takes three quarters of every size, which is
   * why limits are computed rather than written out.
   */
  private val profile = PageOptimizer.detectProfile(context)

  /**
   * Every call writes to the same out/page base, so a later call in a test replaces the earlier
   * output.
   */
  private fun optimize(source: File, vararg opts: Pair<String, String>): Map<String, Any?> =
    (settle { tools.optimizeImage(source.path, File(tmp.root, "out/page").path, options(*opts), it) }
      .value as ReadableMap).toHashMap()

  @Test
  fun originalModeCopiesTheSource() {
    val source = writeImage(tmp.newFile("scan.jpg"), photo(300, 200))
    // A kept source reports psnr 99.0, and the copy must match the source byte for byte.
    val result = optimize(source, "mode" to "original")
    assertEquals(true, result["keptOriginal"])
    assertEquals("jpeg", result["format"])
    assertEquals(99.0, result["psnr"])
    assertArrayEquals(source.readBytes(), File(tmp.root, "out/page.jpg").readBytes())
  }

  @Test
  fun standardPhotoIsScaledMeasuredAndThumbnailed() {
    // 3000 px wide, so the width is the longer side and must come down to the photo limit: 2048 on
    // tier 1 or 2, 1536 on tier 0.
    val source = writeImage(tmp.newFile("photo.jpg"), photo(3000, 2000), quality = 95)
    val thumb = File(tmp.root, "out/thumb.jpg")
    val result = optimize(source, "mode" to "standard", "thumbPath" to thumb.path)
    val limit = PageOptimizer.buildPolicy(PageOptimizer.Mode.STANDARD, profile, false).maxDimension
    assertEquals("page.jpg", result["fileName"])
    assertEquals("photo", result["contentClass"])
    assertEquals(limit, result["width"])
    assertEquals(false, result["keptOriginal"])
    val high = optimize(source, "mode" to "high")
    // HIGH raises both the size, 2560 against 2048 on tier 1 or 2, and the JPEG quality, 92
    // against 82, so its error against the source is lower.
    assertTrue(high["psnr"] as Double > result["psnr"] as Double)
    val written = BitmapFactory.decodeFile(thumb.path)
    assertEquals(320, maxOf(written.width, written.height))
  }

  @Test
  fun transparentImageStaysPngAndSmallJpegIsKept() {
    // Large enough to be subsampled on decode, so the encoder writes it rather than keeping the source.
    val clear = Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888)
    clear.eraseColor(Color.BLUE)
    // A zeroed int array is fully transparent, so the top-left 400 by 400 block has alpha 0, and
    // analyze, sampling every 83 px here, lands inside it and reports transparency.
    clear.setPixels(IntArray(400 * 400), 0, 400, 0, 0, 400, 400)
    val png = optimize(writeImage(tmp.newFile("logo.png"), clear, Bitmap.CompressFormat.PNG))
    assertEquals(listOf("png", false), listOf(png["format"], png["keptOriginal"]))
    // Pixel (0, 0) lies in that block, so the PNG output must keep its alpha at 0.
    assertEquals(0, Color.alpha(BitmapFactory.decodeFile(File(tmp.root, "out/page.png").path).getPixel(0, 0)))

    // A photo already saved at low quality would only grow when encoded again.
    val small = writeImage(tmp.newFile("small.jpg"), photo(200, 150), quality = 20)
    // encodePage writes JPEG at quality 82 first and keeps the source only when it is no larger
    // than that output.
    val kept = optimize(small, "mode" to "standard")
    assertEquals(true, kept["keptOriginal"])
    assertEquals(small.length().toDouble(), kept["bytes"])
    assertArrayEquals(small.readBytes(), File(tmp.root, "out/page.jpg").readBytes())
  }

  @Test
  fun exifRotationIsAppliedAndNeverKeptAsOriginal() {
    val source = writeImage(tmp.newFile("turned.jpg"), photo(200, 100), quality = 20)
    ExifInterface(source.path).apply {
      setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
      saveAttributes()
    }
    val result = optimize(source)
    assertEquals(false, result["keptOriginal"])
    // A 90-degree turn swaps 200 by 100 into 100 by 200; keptOriginal stays false even though a
    // quality-20 file is the kind the previous test keeps.
    assertEquals(listOf(100, 200), listOf(result["width"], result["height"]))
  }

  @Test
  fun missingAndCorruptSourcesReject() {
    val missing = settle { tools.optimizeImage(File(tmp.root, "none.jpg").path, tmp.root.path, options(), it) }
    assertEquals("SOURCE_MISSING", missing.code)
    // A few bytes no decoder can read; the test expects DECODE_FAILED, the code decodeScaled
    // throws when it finds no bounds.
    val corrupt = tmp.newFile("bad.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 0, 1, 2, 3)) }
    assertEquals("DECODE_FAILED",
      settle { tools.optimizeImage(corrupt.path, tmp.root.path + "/p", options(), it) }.code)
  }

  @Test
  fun makeThumbnailWritesASmallJpeg() {
    val source = writeImage(tmp.newFile("big.jpg"), photo(1000, 700))
    val thumb = File(tmp.root, "t/thumb.jpg")
    assertEquals(thumb.path, settle { tools.makeThumbnail(source.path, thumb.path, it) }.value)
    val written = BitmapFactory.decodeFile(thumb.path)
    // 1000 by 700 scales by 320 / 1000 = 0.32 to 320 by 224.
    assertEquals(listOf(320, 224), listOf(written.width, written.height))
  }

  @Test
  fun renderSlideDrawsTheSpecAtTheTargetSize() {
    val spec = """{"w":12192000,"h":6858000,"items":[
      {"t":"shape","x":0,"y":0,"w":6096000,"h":3429000,"fill":"#FF0000"},
      {"t":"text","x":6096000,"y":0,"w":6096000,"h":3429000,"paras":[{"runs":[{"t":"Title","sz":4000}]}]},
      {"t":"table","x":0,"y":3429000,"cols":[3000000,3000000],"rows":[{"h":500000,"cells":[
        {"paras":[{"runs":[{"t":"a"}]}]},{"fill":"#00FF00"}]}]}]}"""
    val result = (settle { tools.renderSlide(spec, File(tmp.root, "s/slide").path, options("mode" to "standard"), it) }
      .value as ReadableMap).toHashMap()
    val target = PageOptimizer.targetDimension(PageOptimizer.Mode.STANDARD, profile)
    val written = BitmapFactory.decodeFile(File(tmp.root, "s/slide.jpg").path)
    // The width equals the target and the height keeps the spec's ratio: 6858000 / 12192000 is
    // 0.5625, so a target of 2400 gives 1350.
    assertEquals(listOf(target, Math.round(target * 6858000.0 / 12192000).toInt()), listOf(written.width, written.height))
    assertEquals("slide.jpg", result["fileName"])
    // A quarter of the way in on both axes falls inside the red shape, which covers the left half
    // of the top half of the slide.
    val inside = written.getPixel(target / 4, written.height / 4)
    assertTrue(Color.red(inside) > 230 && Color.green(inside) < 30 && Color.blue(inside) < 30)

    assertEquals("RENDER_FAILED", settle { tools.renderSlide("not json", tmp.root.path + "/x", options(), it) }.code)
  }

  @Test
  fun analyzeTellsDrawingsFromPhotos() {
    val drawing = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
    // White with a rectangle in the default paint: two colours, far under the 64 that analyze
    // allows, and opaque, so no alpha.
    Canvas(drawing).apply { drawColor(Color.WHITE); drawRect(50f, 50f, 200f, 200f, android.graphics.Paint()) }
    val graphic = PageOptimizer.analyze(drawing)
    assertTrue(graphic.isGraphic)
    assertEquals("graphic", graphic.contentClass)
    assertFalse(graphic.hasAlpha)
    // The noisy gradient gives many distinct colours and few equal neighbours, so it reads as a
    // photo.
    assertEquals("photo", PageOptimizer.analyze(photo(400, 300)).contentClass)
  }

  @Test
  fun modesAndPolicies() {
    assertEquals(PageOptimizer.Mode.HIGH, PageOptimizer.Mode.parse("High"))
    assertEquals(PageOptimizer.Mode.ORIGINAL, PageOptimizer.Mode.parse("original"))
    assertEquals(PageOptimizer.Mode.STANDARD, PageOptimizer.Mode.parse(null))
    assertEquals(PageOptimizer.Mode.STANDARD, PageOptimizer.Mode.parse("best"))

    // Tier 2 avoids the tier 0 scaling, so the sizes are 2048 at quality 82 for standard photos,
    // 2400 for standard graphics and 2560 at quality 92 for high photos.
    val roomy = profile.copy(tier = 2)
    val standard = PageOptimizer.buildPolicy(PageOptimizer.Mode.STANDARD, roomy, false)
    val high = PageOptimizer.buildPolicy(PageOptimizer.Mode.HIGH, roomy, false)
    assertTrue(PageOptimizer.buildPolicy(PageOptimizer.Mode.STANDARD, roomy, true).maxDimension > standard.maxDimension)
    assertTrue(high.maxDimension > standard.maxDimension && high.quality > standard.quality)
    assertTrue(PageOptimizer.buildPolicy(PageOptimizer.Mode.STANDARD, roomy.copy(tier = 0), false).maxDimension <
      standard.maxDimension)
  }
}
