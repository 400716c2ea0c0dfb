/*
 * Tests PageToolsModule under Robolectric, mostly by building input files in a temporary folder,
 * calling a module method with a promise and checking, through settle, either the resolved value
 * or the rejection code. JUnit makes a fresh instance for each test, so each test gets its own
 * context and module and starts with no current activity. The crash-capture test replaces the
 * process-wide default uncaught-exception handler, so it puts the saved handler back in a finally
 * block.
 */
package com.telsavex.lite

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.view.HapticFeedbackConstants
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageToolsModuleTest {
  @get:Rule val tmp = TemporaryFolder()
  private val context = reactContext()
  private val tools: PageToolsModule = moduleOf(PageToolsPackage(), context)

  @Test
  fun packagesRegisterTheirModules() {
    val packages = listOf(PageToolsPackage(), PdfToImagePackage(), SafeZipPackage())
    // The expected list has one name for each package, in list order, because flatMap keeps that
    // order.
    assertEquals(listOf("PageTools", "PdfToImage", "SafeZip"),
      packages.flatMap { it.createNativeModules(context) }.map { it.name })
  }

  @Test
  fun fileKindNamesTheRealKind() {
    // Names and extensions disagree on purpose: a PDF header sits in a .png file and a real PNG in
    // a .pdf file, so the expected kinds only match if fileKind reads the content.
    val pdf = tmp.newFile("a.png").apply { writeText("%PDF-1.7\n") }
    val png = writeImage(tmp.newFile("b.pdf"), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
      Bitmap.CompressFormat.PNG)
    val other = tmp.newFile("c.txt").apply { writeText("hello") }
    assertEquals(listOf("pdf", "png", "unknown"),
      listOf(pdf, png, other).map { f -> settle { tools.fileKind(f.path, it) }.value })
  }

  @Test
  fun aesGcmRoundTripsAndRejectsAWrongKey() {
    // 32 bytes make a 256-bit key, here the bytes 0 to 31; NO_WRAP keeps line breaks out of the
    // Base64 text.
    val key = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP)
    val otherKey = Base64.encodeToString(ByteArray(32) { 1 }, Base64.NO_WRAP)
    // The accented é checks that multi-byte UTF-8 text survives the round trip.
    val blob = settle { tools.aesGcmEncrypt("géant secret", key, it) }.value as String
    assertEquals("géant secret", settle { tools.aesGcmDecrypt(blob, key, it) }.value)
    // A wrong key must reject with DECRYPT_FAILED rather than resolve with garbled text.
    assertEquals("DECRYPT_FAILED", settle { tools.aesGcmDecrypt(blob, otherKey, it) }.code)
  }

  @Test
  fun appVersionInfoReadsTheManifest() {
    val info = tools.appVersionInfo().toHashMap()
    assertEquals("1.0.0", info["versionName"])
    assertEquals(1.0, info["versionCode"])
  }

  @Test
  fun deviceProfileReadsMemoryAndDisplay() {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // 4096 shl 20 is 4096 MiB, or 4,294,967,296 bytes, which the module reports as 4096.0 in
    // totalMemMb.
    shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4096L shl 20 })
    val profile = (settle { tools.deviceProfile(it) }.value as ReadableMap).toHashMap()
    val metrics = context.resources.displayMetrics
    assertEquals(4096.0, profile["totalMemMb"])
    assertEquals(1, profile["ramClass"])
    assertEquals(maxOf(metrics.widthPixels, metrics.heightPixels), profile["displayLong"])
    assertEquals(35, profile["sdk"])
    // With the same 4096 MB, the low-RAM flag alone drops ramClass from 1 to 0.
    shadowOf(am).setIsLowRamDevice(true)
    assertEquals(0, (settle { tools.deviceProfile(it) }.value as ReadableMap).toHashMap()["ramClass"])
  }

  @Test
  fun crashCaptureWritesReportsAndChainsTheHandler() {
    assertTrue(tools.writeCrashReportSync("{\"error\":\"js\"}"))
    assertEquals("{\"error\":\"js\"}",
      File(context.filesDir, PageToolsModule.JS_CRASH_FILE).readText())

    val original = Thread.getDefaultUncaughtExceptionHandler()
    var chained: Throwable? = null
    // This handler only records what reaches it, so the test can see whether the module passes
    // crashes on.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> chained = e }
    try {
      // The module has to keep the handler that was in place when it installed its own, so the
      // recording handler must be set first.
      assertTrue(tools.installCrashCapture())
      val crash = IllegalStateException("native boom")
      // Calling the handler directly, instead of throwing on a thread, keeps the test thread
      // alive.
      Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
      assertTrue(File(context.filesDir, PageToolsModule.NATIVE_CRASH_FILE).readText()
        .contains("error=java.lang.IllegalStateException: native boom"))
      // Identity, not equality: the very same Throwable has to reach the previous handler.
      assertTrue(chained === crash)
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(original)
    }
  }

  @Test
  fun extractZipExtractsAndRefusesEscapingEntries() {
    val dest = File(tmp.root, "deck")
    val deck = zip(tmp.newFile("deck.zip"), "ppt/slide1.xml" to "<slide/>", "media/a.txt" to "a")
    // The value 2 is the number of entries written.
    assertEquals(2, settle { tools.extractZip(deck.path, dest.path, it) }.value)
    assertEquals("<slide/>", File(dest, "ppt/slide1.xml").readText())

    // Resolved against tmp/e, "../evil.txt" would land at tmp/evil.txt, outside the destination.
    val evil = zip(tmp.newFile("evil.zip"), "../evil.txt" to "x")
    assertEquals("CORRUPT_ARCHIVE", settle { tools.extractZip(evil.path, File(tmp.root, "e").path, it) }.code)
    assertFalse(File(tmp.root, "evil.txt").exists())
    // A missing source gets its own code, SOURCE_MISSING, apart from CORRUPT_ARCHIVE.
    assertEquals("SOURCE_MISSING", settle { tools.extractZip(File(tmp.root, "none.zip").path, dest.path, it) }.code)
  }

  @Test
  fun hapticReachesTheForegroundWindow() {
    // With no activity in the foreground yet, the call has to do nothing rather than throw.
    tools.haptic()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    context.onHostResume(activity)
    tools.haptic()
    assertEquals(HapticFeedbackConstants.LONG_PRESS,
      shadowOf(activity.window.decorView).lastHapticFeedbackPerformed())
  }
}
