/*
 * Drives PageToolsModule under Robolectric against folders served by FolderDocumentsProvider: text
 * writes, reads and listings under a granted tree, and the file picker. Picker tests call
 * pickFiles, take the request code Robolectric recorded for the started activity, and answer
 * through context.onActivityResult, which is what settles the module's promise. The activity
 * becomes the host only after onHostResume, so each picker test calls that first.
 */
package com.telsavex.lite

import android.app.Activity
import android.graphics.Bitmap
import android.provider.DocumentsContract
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.FolderDocumentsProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
  @get:Rule val tmp = TemporaryFolder()
  private val context = reactContext()
  private val tools: PageToolsModule = moduleOf(PageToolsPackage(), context)
  /**
   * Built here but not given to the context until a test calls onHostResume, which the NO_ACTIVITY
   * check relies on.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  private fun strings(vararg values: String) = Arguments.createArray().apply { values.forEach { pushString(it) } }

  /** Starts the picker and answers it with the given files, as the system picker would. */
  private fun pick(destDir: File, vararg files: File): List<Map<String, Any?>> {
    // Documents are looked up by name under tmp.root, so every picked file must sit directly in
    // that folder.
    FolderDocumentsProvider.register("picks", tmp.root)
    val picked = HostPromise()
    // Two MIME types and multiple selection; the promise stays open until the result below
    // arrives.
    tools.pickFiles(strings("image/*", "application/pdf"), true, destDir.path, picked)
    val started = shadowOf(activity).nextStartedActivityForResult
    val uris = files.map { DocumentsContract.buildDocumentUri("picks", it.name) }
    // One file goes in data, several in clipData, as pickerResult builds them.
    context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, pickerResult(uris))
    picked.await()
    val result = (picked.value as ReadableMap).toHashMap()
    assertEquals(false, result["canceled"])
    @Suppress("UNCHECKED_CAST")
    return result["files"] as List<Map<String, Any?>>
  }

  @Test
  fun safWritesReadsAndListsText() {
    val granted = tmp.newFolder("granted")
    FolderDocumentsProvider.register("granted", granted)
    val tree = DocumentsContract.buildTreeDocumentUri("granted", FolderDocumentsProvider.ROOT).toString()
    // Written twice to the same name under nested folders; the checks below expect one file
    // holding the second text, not a second copy.
    settle { tools.safWriteText(tree, strings("notes", "2026"), "a.txt", "first", it) }
    settle { tools.safWriteText(tree, strings("notes", "2026"), "a.txt", "second", it) }
    assertEquals(listOf("a.txt"), File(granted, "notes/2026").list()!!.toList())
    assertEquals("second", File(granted, "notes/2026/a.txt").readText())
    assertEquals("second", settle { tools.safReadText(tree, strings("notes", "2026"), "a.txt", it) }.value)
    // Reading the name from the wrong folder, or from one that does not exist, resolves null
    // rather than rejecting.
    assertNull(settle { tools.safReadText(tree, strings("notes"), "a.txt", it) }.value)
    assertNull(settle { tools.safReadText(tree, strings("other"), "a.txt", it) }.value)
    assertEquals(listOf("2026"),
      (settle { tools.safListNames(tree, strings("notes"), it) }.value as ReadableArray).toArrayList())
    // Listing a missing folder resolves an empty array.
    assertEquals(0, (settle { tools.safListNames(tree, strings("none"), it) }.value as ReadableArray).size())
  }

  @Test
  fun pickFilesCopiesPickedDocumentsByTheirRealKind() {
    // Before onHostResume there is no activity to start the picker from.
    assertEquals("NO_ACTIVITY", settle { tools.pickFiles(strings("*/*"), false, tmp.root.path, it) }.code)
    context.onHostResume(activity)
    // PNG bytes under a .dat name, so the reported kind and the copy's extension must come from
    // the content, not the name.
    val scan = writeImage(tmp.newFile("scan.dat"), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
      Bitmap.CompressFormat.PNG)
    val deck = tmp.newFile("deck.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
    val dest = File(tmp.root, "imported")
    val files = pick(dest, scan, deck)
    assertEquals(listOf("scan.dat", "deck.pdf"), files.map { it["name"] })
    assertEquals(listOf("png", "pdf"), files.map { it["kind"] })
    assertEquals(listOf(true, true), files.map { it["ok"] })
    val copies = files.map { File((it["path"] as String).removePrefix("file://")) }
    assertEquals(listOf("png", "pdf"), copies.map { it.extension })
    assertEquals(deck.readText(), copies[1].readText())
    // The destination holds the two copies and nothing else.
    assertEquals(copies.map { it.name }.sorted(), dest.list()!!.sorted())

    val canceled = HostPromise()
    tools.pickFiles(strings("*/*"), false, dest.path, canceled)
    // A canceled result carries no intent; the promise still resolves, with canceled true.
    context.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode,
      Activity.RESULT_CANCELED, null)
    canceled.await()
    assertEquals(true, (canceled.value as ReadableMap).toHashMap()["canceled"])
  }

  @Test
  fun pickerRefusesASecondPickerAndEmptyFiles() {
    context.onHostResume(activity)
    // Left pending on purpose so the next call finds the picker busy; the cancel after it frees
    // the picker for pick below.
    tools.pickFiles(strings("*/*"), false, tmp.root.path, HostPromise())
    assertEquals("PICKER_BUSY", settle { tools.pickFiles(strings("*/*"), false, tmp.root.path, it) }.code)
    context.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode,
      Activity.RESULT_CANCELED, null)

    val empty = pick(File(tmp.root, "in"), tmp.newFile("empty.jpg")).single()
    assertEquals(false, empty["ok"])
    assertEquals("EMPTY_FILE", empty["code"])
    // list() must not be null, so the folder is created, but the empty file leaves no copy in it.
    assertFalse(File(tmp.root, "in").list()!!.any())
  }
}
