/*
 * Tests image normalization and thumbnails in PdfToImageModule. Each call resolves with the
 * destination path, writes a JPEG there even when its folder does not exist yet, and rejects an
 * undecodable source with its own code.
 */
package com.telsavex.lite

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfToImageModuleTest {
  @get:Rule val tmp = TemporaryFolder()
  private val module: PdfToImageModule = moduleOf(PdfToImagePackage(), reactContext())

  @Test
  fun normalizeImageScalesLargeImagesTo2048() {
    val source = writeImage(tmp.newFile("big.jpg"), photo(4500, 3000))
    val dest = File(tmp.root, "n/page.jpg")
    assertEquals(dest.path, settle { module.normalizeImage(source.path, dest.path, it) }.value)
    val written = BitmapFactory.decodeFile(dest.path)
    // 4500 by 3000 scaled so that the long side is 2048 gives 3000 × 2048 / 4500 = 1365.3, which
    // is written as 1365.
    assertEquals(listOf(2048, 1365), listOf(written.width, written.height))
  }

  @Test
  fun generateThumbnailWritesA320Jpeg() {
    val source = writeImage(tmp.newFile("big.jpg"), photo(1280, 960))
    val dest = File(tmp.root, "t/thumb.jpg")
    assertEquals(dest.path, settle { module.generateThumbnail(source.path, dest.path, it) }.value)
    val written = BitmapFactory.decodeFile(dest.path)
    // 1280 by 960 shrinks by a factor of 4, keeping 4:3.
    assertEquals(listOf(320, 240), listOf(written.width, written.height))
  }

  @Test
  fun corruptImagesReject() {
    val corrupt = tmp.newFile("bad.jpg").apply { writeText("not an image") }
    val dest = File(tmp.root, "out.jpg").path
    assertEquals("IMAGE_NORMALIZE_ERROR", settle { module.normalizeImage(corrupt.path, dest, it) }.code)
    assertEquals("THUMBNAIL_ERROR", settle { module.generateThumbnail(corrupt.path, dest, it) }.code)
  }
}
