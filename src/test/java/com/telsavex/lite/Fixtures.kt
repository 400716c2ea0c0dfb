package com.telsavex.lite

import android.graphics.Bitmap
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The app's context as React Native hands it to the packages. */
fun reactContext() = ReactApplicationContext(RuntimeEnvironment.getApplication())

/** The one module that a package registers, as the host asks for it. */
inline fun <reified T> moduleOf(pkg: ReactPackage, context: ReactApplicationContext): T =
  pkg.createNativeModules(context).single() as T

/** Calls a module method with a recording Promise and waits until it is settled. */
fun settle(call: (Promise) -> Unit): HostPromise = HostPromise().also { call(it); assertTrue(it.await()) }

fun options(vararg pairs: Pair<String, String>): WritableMap =
  Arguments.createMap().apply { pairs.forEach { putString(it.first, it.second) } }

/** A photo-like picture: a colour gradient with random noise, so few pixels repeat. */
fun photo(width: Int, height: Int): Bitmap {
  // The fixed seed makes the same pixels, and so the same file sizes, on every run.
  val random = Random(7)
  val pixels = IntArray(width * height) {
    val x = it % width
    val y = it / width
    // Red and green are gradients with up to 39 of noise, kept within a byte by % 256; blue is
    // fully random.
    0xFF000000.toInt() or ((x * 255 / width + random.nextInt(40)) % 256 shl 16) or
      ((y * 255 / height + random.nextInt(40)) % 256 shl 8) or random.nextInt(256)
  }
  return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}

fun writeImage(file: File, bitmap: Bitmap, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
    quality: Int = 90): File {
  file.parentFile?.mkdirs()
  // The result of compress is not checked.
  FileOutputStream(file).use { bitmap.compress(format, quality, it) }
  return file
}

fun zip(file: File, vararg entries: Pair<String, String>): File {
  ZipOutputStream(FileOutputStream(file)).use { out ->
    for ((name, text) in entries) {
      out.putNextEntry(ZipEntry(name))
      out.write(text.toByteArray())
      out.closeEntry()
    }
  }
  return file
}
