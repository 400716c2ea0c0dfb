/*
 * Tests the PDF session calls of PageToolsModule and the whole-document render of
 * PdfToImageModule, using PDFs that PDFBox builds for each test. A session is pdfOpen, which gives
 * a handle and the page count, then pdfRenderPage with that handle, then pdfClose; rendering after
 * the close rejects. The pixel checks sample the middle of the red quarter and of the opposite
 * blank quarter, so a page drawn upside down or mirrored fails as well as a blank one.
 */
package com.telsavex.lite

import android.graphics.BitmapFactory
import android.graphics.Color
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfPagesTest {
  @get:Rule val tmp = TemporaryFolder()
  private val context = reactContext()
  private val tools: PageToolsModule = moduleOf(PageToolsPackage(), context)

  /** A two-page US Letter PDF whose first page has a red rectangle in its lower left quarter. */
  private fun pdf(name: String, password: String? = null): File {
    val file = File(tmp.root, name)
    PDDocument().use { doc ->
      val first = PDPage(PDRectangle.LETTER)
      doc.addPage(first)
      doc.addPage(PDPage(PDRectangle.LETTER))
      PDPageContentStream(doc, first).use {
        it.setNonStrokingColor(java.awt.Color.RED)
        // Letter is 612 by 792 points and PDF space starts at the bottom left, so 306 by 396 from
        // the origin fills exactly the lower-left quarter.
        it.addRect(0f, 0f, 306f, 396f)
        it.fill()
      }
      // A user password means the file cannot be opened without it, which pdfOpen reports as
      // PDF_PASSWORD.
      if (password != null) doc.protect(StandardProtectionPolicy("owner", password, AccessPermission()))
      doc.save(file)
    }
    return file
  }

  private fun assertRedBottomLeftWhiteTopRight(page: File) {
    val bitmap = BitmapFactory.decodeFile(page.path)
    // Bitmap rows count downward, so (width/4, 3·height/4) sits in the middle of the lower-left
    // quarter and (3·width/4, height/4) in the middle of the upper-right one.
    val red = bitmap.getPixel(bitmap.width / 4, bitmap.height * 3 / 4)
    val blank = bitmap.getPixel(bitmap.width * 3 / 4, bitmap.height / 4)
    // Loose thresholds leave room for JPEG colour shifts.
    assertTrue(Color.red(red) > 230 && Color.green(red) < 30)
    assertTrue(Color.red(blank) > 240 && Color.green(blank) > 240 && Color.blue(blank) > 240)
  }

  @Test
  fun pdfSessionRendersAPage() {
    val opened = (settle { tools.pdfOpen(pdf("deck.pdf").path, it) }.value as ReadableMap).toHashMap()
    assertEquals(2, opened["pageCount"])
    val handle = opened["handle"] as Int
    // The path is given without an extension; the module adds ".jpg", as the next two lines
    // expect.
    val page = settle { tools.pdfRenderPage(handle, 0, File(tmp.root, "p/page0").path, options("mode" to "standard"), it) }
    assertEquals("page0.jpg", (page.value as ReadableMap).toHashMap()["fileName"])
    val written = File(tmp.root, "p/page0.jpg")
    // The expected height comes from the same profile detection the module uses, so it holds on
    // any emulated device.
    val target = PageOptimizer.targetDimension(PageOptimizer.Mode.STANDARD, PageOptimizer.detectProfile(context))
    assertEquals(target, BitmapFactory.decodeFile(written.path).height)
    assertRedBottomLeftWhiteTopRight(written)
    settle { tools.pdfClose(handle, it) }
  }

  @Test
  fun pdfSessionErrorsHaveTheirCodes() {
    assertEquals("PDF_PASSWORD", settle { tools.pdfOpen(pdf("locked.pdf", "secret").path, it) }.code)
    // The header is right but the body is not a PDF, so the rejection is PDF_CORRUPT.
    val corrupt = tmp.newFile("bad.pdf").apply { writeText("%PDF-1.4\nnot really a pdf") }
    assertEquals("PDF_CORRUPT", settle { tools.pdfOpen(corrupt.path, it) }.code)
    val handle = ((settle { tools.pdfOpen(pdf("deck.pdf").path, it) }.value as ReadableMap).toHashMap()["handle"]) as Int
    settle { tools.pdfClose(handle, it) }
    assertEquals("PDF_CLOSED",
      settle { tools.pdfRenderPage(handle, 0, tmp.root.path + "/x", options(), it) }.code)
  }

  @Test
  fun renderPdfToImagesWritesEveryPage() {
    val pdfToImage: PdfToImageModule = moduleOf(PdfToImagePackage(), context)
    val out = File(tmp.root, "pages")
    val names = (settle { pdfToImage.renderPdfToImages(pdf("deck.pdf").path, out.path, it) }.value as ReadableArray)
      .toArrayList().map { it as String }
    assertEquals(2, names.size)
    // Names look like pdf_<digits>_<index>.jpg; with two pages the index is 0 or 1.
    assertTrue(names.all { it.matches(Regex("pdf_\\d+_[01]\\.jpg")) })
    // This module renders at a fixed height of 2048, unlike pdfRenderPage's profile-based size.
    assertEquals(2048, BitmapFactory.decodeFile(File(out, names[0]).path).height)
    assertRedBottomLeftWhiteTopRight(File(out, names[0]))

    val corrupt = tmp.newFile("bad.pdf").apply { writeText("%PDF-1.4\nbroken") }
    val empty = File(tmp.root, "none")
    assertEquals("PDF_RENDER_ERROR", settle { pdfToImage.renderPdfToImages(corrupt.path, empty.path, it) }.code)
    // list() gives null for a folder that does not exist, so this requires the output folder to
    // exist and to hold no partial pages after the failure.
    assertEquals(0, empty.list()!!.size)
  }
}
