/*
 * Tests SafeZipModule.extractArchive. A good archive resolves with the destination path and writes
 * each entry beneath it. An entry that climbs out with "../" and a missing source both reject with
 * the one code ZIP_EXTRACT_ERROR, whereas PageToolsModule.extractZip keeps those two cases apart.
 */
package com.telsavex.lite

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SafeZipModuleTest {
  @get:Rule val tmp = TemporaryFolder()
  private val module: SafeZipModule = moduleOf(SafeZipPackage(), reactContext())

  @Test
  fun extractArchiveExtractsAndRefusesEscapingEntries() {
    val dest = File(tmp.root, "deck")
    val deck = zip(tmp.newFile("deck.zip"), "ppt/slide1.xml" to "<slide/>", "media/a.txt" to "a")
    assertEquals(dest.path, settle { module.extractArchive(deck.path, dest.path, it) }.value)
    assertEquals(listOf("<slide/>", "a"), listOf("ppt/slide1.xml", "media/a.txt").map { File(dest, it).readText() })

    val evil = zip(tmp.newFile("evil.zip"), "../evil.txt" to "x")
    assertEquals("ZIP_EXTRACT_ERROR", settle { module.extractArchive(evil.path, File(tmp.root, "e").path, it) }.code)
    // "../evil.txt" against tmp/e would be tmp/evil.txt, so this file must not exist.
    assertFalse(File(tmp.root, "evil.txt").exists())
    assertEquals("ZIP_EXTRACT_ERROR", settle { module.extractArchive(File(tmp.root, "none.zip").path, dest.path, it) }.code)
  }
}
