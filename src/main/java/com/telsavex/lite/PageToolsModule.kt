/*
 * Exposes one React Native module that runs image optimization, slide and PDF rasterization, zip
 * extraction, AES-GCM string encryption, Storage Access Framework text files, a document picker
 * and crash-file capture. Most bridge methods hand their work to one single-thread executor, so
 * those jobs run one at a time in call order and each settles its own Promise. PDF work is split
 * across pdfOpen, pdfRenderPage and pdfClose, which share native renderers through integer handles
 * kept in a concurrent map. The picker keeps its pending Promise and target folder in fields until
 * onActivityResult picks them up. Failures are turned into Promise error codes, mostly through
 * reject.
 */
package com.telsavex.lite

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.view.HapticFeedbackConstants
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import slides.FileSignature
import slides.SlideException
import app.slides.SlideRenderer
import com.facebook.react.bridge.ActivityEventListener
import dalvik.system.ZipPathValidator
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Native worker exposed to JS as PageTools: image processing, PDF and slide
 * rendering, archive extraction and local file IO.
 */
class PageToolsModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx), ActivityEventListener {

  override fun getName() = "PageTools"

  /**
   * One thread for all queued jobs, so a pdfClose queued after pdfRenderPage calls always runs
   * after them, and bitmap-heavy jobs never overlap in memory.
   */
  private val worker = Executors.newSingleThreadExecutor()

  private fun path(uriOrPath: String): String = uriOrPath.removePrefix("file://")
  /**
   * Resolves an archive entry name under dest and throws if its canonical form leaves dest.
   * Backslashes become slashes and leading slashes are dropped first, so "\\a\\b" resolves to
   * dest/a/b, while "../x" canonicalizes outside and is rejected. A name that resolves to dest
   * itself, such as "" or "/", is rejected too, because the check needs the separator after the
   * root.
   */
  private fun safeTarget(dest: File, name: String): File {
    val clean = name.replace('\\', '/').trimStart('/')
    val out = File(dest, clean)
    val root = dest.canonicalPath
    val canon = out.canonicalPath
    if (!canon.startsWith(root + File.separator)) {
      throw SlideException("CORRUPT_ARCHIVE", "Entry escapes destination: $name")
    }
    return out
  }

  private fun reject(promise: Promise, e: Throwable, fallback: String) {
    // A SlideException keeps its own code and any OutOfMemoryError becomes OUT_OF_MEMORY; every
    // other throwable gets the caller's fallback code.
    val code = when (e) {
      is SlideException -> e.code
      is OutOfMemoryError -> "OUT_OF_MEMORY"
      else -> fallback
    }
    Log.w(TAG, "$code: ${e.message}", e)
    // The message falls back to the code, so JS always receives a non-null message.
    promise.reject(code, e.message ?: code, e)
  }

  // ── image optimization ────────────────────────────────────────────────────

  private fun toMap(r: PageOptimizer.Result): WritableMap = Arguments.createMap().apply {
    // Byte counts go out as doubles because the bridge map has no long type.
    putString("fileName", r.fileName)
    putInt("width", r.width)
    putInt("height", r.height)
    putDouble("bytes", r.bytes.toDouble())
    putDouble("sourceBytes", r.sourceBytes.toDouble())
    putString("format", r.format)
    putInt("quality", r.quality)
    putString("contentClass", r.contentClass)
    putBoolean("keptOriginal", r.keptOriginal)
    putDouble("psnr", r.psnr)
  }

  @ReactMethod
  fun optimizeImage(sourcePath: String, destBase: String, opts: ReadableMap, promise: Promise) {
    // Runs on the worker thread; every throwable, including OutOfMemoryError, settles the Promise,
    // so the JS caller is never left waiting.
    worker.execute {
      try {
        promise.resolve(toMap(optimizeFile(path(sourcePath), path(destBase), opts)))
      } catch (e: Throwable) {
        reject(promise, e, "OPTIMIZE_FAILED")
      }
    }
  }

  @ReactMethod
  fun makeThumbnail(sourcePath: String, thumbPath: String, promise: Promise) {
    worker.execute {
      try {
        PageOptimizer.makeThumbnail(path(sourcePath), path(thumbPath))
        promise.resolve(thumbPath)
      } catch (e: Throwable) {
        reject(promise, e, "THUMBNAIL_FAILED")
      }
    }
  }

  private fun optimizeFile(src: String, destBase: String, opts: ReadableMap):
      PageOptimizer.Result {
    // A missing thumbPath key yields "", which turns off both thumbnail writes further down.
    val mode = PageOptimizer.Mode.parse(opts.getString("mode"))
    val thumbPath = path(if (opts.hasKey("thumbPath")) opts.getString("thumbPath") ?: "" else "")
    val file = File(src)
    if (!file.exists()) throw SlideException("SOURCE_MISSING", "Source image does not exist")
    // Kinds other than jpeg, png and webp can still go down the decode path below; only the
    // ORIGINAL shortcut and the copy-source flag need a decodable kind.
    val type = PageOptimizer.detectFileType(file)
    val decodable = type in setOf("jpeg", "png", "webp")
    val profile = PageOptimizer.detectProfile(ctx)
    // Makes sure the output folder exists before any encoder or copy writes into it.
    File(destBase).parentFile?.mkdirs()

    // ORIGINAL mode: copy the source as-is.
    if (mode == PageOptimizer.Mode.ORIGINAL && decodable) {
      val ext = FileSignature.extension(type)
      val dest = File("$destBase.$ext")
      // The extension comes from the sniffed content rather than the source name, so a PNG named
      // .jpg is saved as .png.
      file.copyTo(dest, overwrite = true)
      if (thumbPath.isNotEmpty()) PageOptimizer.makeThumbnail(dest.absolutePath, thumbPath)
      // A bounds-only decode reads width and height without allocating pixels, so the copy is
      // never loaded into memory.
      val opt = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
      android.graphics.BitmapFactory.decodeFile(dest.absolutePath, opt)
      // Quality is set to 100, the class to "original" and the PSNR to a fixed 99.0, since no
      // re-encode happened.
      return PageOptimizer.Result(dest.name, opt.outWidth, opt.outHeight, dest.length(),
        file.length(), type, 100, "original", true, 99.0)
    }

    // OOM ladder: full size → 70% → SlideException.
    var (bitmap, prescaled) =
      decodeWithOomRetry(src, PageOptimizer.buildPolicy(mode, profile, true).maxDimension)
    // The finally recycles whatever bitmap is current, including a scaled replacement, once
    // encoding and the thumbnail are done or have failed.
    return try {
      // analyze on the decode-scaled image.
      val plan = PageOptimizer.analyze(bitmap)
      // One downscale to the full-res target dimension.
      if (!plan.isGraphic) {
        // Only non-graphic content is shrunk here. Example: with a full target of 2000 and a
        // 4000x3000 decode, s is 0.5 and the result is 2000x1500.
        val full = PageOptimizer.buildPolicy(mode, profile, false).maxDimension
        val longer = max(bitmap.width, bitmap.height)
        if (longer > full) {
          val s = full.toFloat() / longer
          val scaled = Bitmap.createScaledBitmap(bitmap,
            max(1, (bitmap.width * s).roundToInt()),
            max(1, (bitmap.height * s).roundToInt()), true)
          // createScaledBitmap can hand back the same object, and recycling it then would destroy
          // the bitmap still in use.
          if (scaled !== bitmap) bitmap.recycle()
          bitmap = scaled
          prescaled = true
        }
      }
      // An EXIF-rotated source can't be reused byte for byte, since its pixels were decoded into a
      // different orientation, so the source-copy flag is false in that case.
      val exifRotated = PageOptimizer.hasExifRotation(src)
      PageOptimizer.encodePage(
        bitmap, destBase, mode, profile, plan,
        PageOptimizer.SourceInfo(src, file.length(), FileSignature.extension(type),
          decodable && !exifRotated),
        prescaled)
          .also { if (thumbPath.isNotEmpty()) PageOptimizer.writeThumbnail(bitmap, thumbPath) }
    } finally {
      bitmap.recycle()
    }
  }

  /**
   * Returns the bitmap and the flag that decodeScaled reports with it. Example: a target of 3000
   * that runs out of memory is retried once at 2100, and a second OOM becomes a SlideException
   * coded OUT_OF_MEMORY.
   */
  private fun decodeWithOomRetry(src: String, target: Int): Pair<Bitmap, Boolean> {
    return try {
      PageOptimizer.decodeScaled(src, target)
    } catch (oom: OutOfMemoryError) {
      Log.w(TAG, "OOM decoding at $target, retrying smaller")
      // Asks for a collection before the smaller retry so the memory from the failed allocation
      // can be reclaimed.
      System.gc()
      try {
        PageOptimizer.decodeScaled(src, (target * 0.70).roundToInt())
      } catch (oomAgain: OutOfMemoryError) {
        throw SlideException("OUT_OF_MEMORY", "Image too large for available memory")
      }
    }
  }

  // ── device profile ────────────────────────────────────────────────────────

  @ReactMethod
  fun deviceProfile(promise: Promise) {
    // Runs on the calling bridge thread rather than the worker, since it only reads the device
    // profile.
    try {
      val p = PageOptimizer.detectProfile(ctx)
      promise.resolve(Arguments.createMap().apply {
        putDouble("totalMemMb", p.totalMemMb.toDouble())
        putInt("memoryClassMb", p.memoryClassMb)
        putBoolean("lowRam", p.lowRam)
        // The profile's tier field is sent to JS under the key ramClass.
        putInt("ramClass", p.tier)
        putInt("displayLong", p.displayLong)
        putInt("displayShort", p.displayShort)
        putInt("sdk", p.sdk)
      })
    } catch (e: Throwable) {
      reject(promise, e, "PROFILE_FAILED")
    }
  }

  // ── file signature ────────────────────────────────────────────────────────

  @ReactMethod
  fun fileKind(filePath: String, promise: Promise) {
    worker.execute {
      // Resolves with whatever kind string detectFileType returns for the file's content.
      try { promise.resolve(PageOptimizer.detectFileType(File(path(filePath)))) }
      catch (e: Throwable) { reject(promise, e, "READ_FAILED") }
    }
  }

  // ── AES-GCM ───────────────────────────────────────────────────────────────

  @ReactMethod
  fun aesGcmEncrypt(plain: String, keyB64: String, promise: Promise) {
    worker.execute {
      try {
        val key = Base64.decode(keyB64, Base64.NO_WRAP)
        // Demands exactly 32 key bytes, that is AES-256; any other length rejects with
        // ENCRYPT_FAILED.
        require(key.size == 32) { "bad key" }
        // A fresh random 12-byte IV is made for every call, so the same text encrypts differently
        // each time.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // doFinal returns the ciphertext with the 16-byte tag appended. Example: 5 bytes of UTF-8
        // become 12 + 5 + 16 = 33 bytes before Base64.
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // The result is the IV followed by ciphertext and tag, the exact layout aesGcmDecrypt
        // splits apart.
        promise.resolve(Base64.encodeToString(iv + ct, Base64.NO_WRAP))
      } catch (e: Throwable) { promise.reject("ENCRYPT_FAILED", e.message, e) }
    }
  }

  @ReactMethod
  fun aesGcmDecrypt(dataB64: String, keyB64: String, promise: Promise) {
    worker.execute {
      try {
        // Unlike the other worker jobs, both AES methods reject with a fixed code directly instead
        // of going through reject.
        val key = Base64.decode(keyB64, Base64.NO_WRAP)
        val blob = Base64.decode(dataB64, Base64.NO_WRAP)
        // Anything below 28 bytes cannot hold an IV and a tag; exactly 28 is an empty text.
        require(key.size == 32 && blob.size >= 12 + 16) { "bad input" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
          GCMParameterSpec(128, blob.copyOfRange(0, 12)))
        // The tag is checked inside doFinal, so a wrong key or altered data throws and rejects
        // with DECRYPT_FAILED instead of returning text.
        val plain = cipher.doFinal(blob, 12, blob.size - 12)
        promise.resolve(String(plain, Charsets.UTF_8))
      } catch (e: Throwable) { promise.reject("DECRYPT_FAILED", e.message, e) }
    }
  }

  /**
   * Blocking-synchronous, so JS gets the map as a direct return value; on any failure the map is
   * simply left empty.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun appVersionInfo(): WritableMap {
    return Arguments.createMap().apply {
      try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists only from API 28; older devices use the int versionCode widened
        // to long.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
          else @Suppress("DEPRECATION") pi.versionCode.toLong()
        putString("versionName", pi.versionName ?: "")
        putDouble("versionCode", code.toDouble())
      } catch (_: Throwable) {}
    }
  }

  // ── slide rendering ───────────────────────────────────────────────────────

  @ReactMethod
  fun renderSlide(specJson: String, destBase: String, opts: ReadableMap, promise: Promise) {
    // Rasterizes a slide spec through SlideRenderer and then encodes it the same way as a PDF
    // page.
    worker.execute {
      var bitmap: Bitmap? = null
      try {
        val mode = PageOptimizer.Mode.parse(opts.getString("mode"))
        val thumbPath = path(if (opts.hasKey("thumbPath")) opts.getString("thumbPath") ?: "" else "")
        val profile = PageOptimizer.detectProfile(ctx)
        // ORIGINAL falls back to HIGH.
        val policyMode = if (mode == PageOptimizer.Mode.ORIGINAL) PageOptimizer.Mode.HIGH else mode
        // Starts from the policy's target dimension and shrinks by a quarter after each OOM.
        var target = PageOptimizer.targetDimension(policyMode, profile)
        var oomRetries = 0
        // Up to three attempts. Example: a target of 2400 goes to 1800 and then 1350, and a third
        // OOM throws OUT_OF_MEMORY.
        while (bitmap == null) {
          try {
            bitmap = SlideRenderer.INSTANCE.renderSpec(specJson, target)
          } catch (oomCaught: OutOfMemoryError) {
            oomRetries++
            if (oomRetries > 2) throw SlideException("OUT_OF_MEMORY", "Slide too large for available memory")
            System.gc()
            target = (target * 0.75).roundToInt()
          }
        }
        // Alpha is forced off so the encoder plans for an opaque page.
        val plan = PageOptimizer.analyze(bitmap).copy(hasAlpha = false) // slides: opaque
        val result = PageOptimizer.encodePage(bitmap, path(destBase), policyMode, profile,
          plan, null, false)
        if (thumbPath.isNotEmpty()) PageOptimizer.writeThumbnail(bitmap, thumbPath)
        promise.resolve(toMap(result))
      } catch (e: Throwable) {
        reject(promise, e, "RENDER_FAILED")
      } finally {
        // Recycled on every path, including after a failed encode.
        bitmap?.recycle()
      }
    }
  }

  // ── PDF page rasterization (PdfRenderer) ──────────────────────────────────

  private val pdfSessions = ConcurrentHashMap<Int, Pair<ParcelFileDescriptor, android.graphics.pdf.PdfRenderer>>()
  /**
   * The handle counter is read and bumped under synchronized(this), so two opens never get the
   * same handle.
   */
  private var nextPdfHandle = 1

  @ReactMethod
  fun pdfOpen(pdfPath: String, promise: Promise) {
    // On success the descriptor belongs to the session map until pdfClose or invalidate closes it.
    worker.execute {
      var pfd: ParcelFileDescriptor? = null
      try {
        pfd = ParcelFileDescriptor.open(File(path(pdfPath)), ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = android.graphics.pdf.PdfRenderer(pfd)
        val handle: Int
        synchronized(this) { handle = nextPdfHandle++ }
        // The session is stored before the Promise resolves, so a render queued right after the
        // open finds it.
        pdfSessions[handle] = Pair(pfd, renderer)
        promise.resolve(Arguments.createMap().apply {
          putInt("handle", handle)
          putInt("pageCount", renderer.pageCount)
        })
      } catch (e: SecurityException) {
        // PdfRenderer throws SecurityException for password-protected files.
        pfd?.close()
        // Password-protected files get their own code, apart from the PDF_CORRUPT case below.
        reject(promise, SlideException("PDF_PASSWORD", e.message ?: "Password-protected PDF"), "PDF_PASSWORD")
      } catch (e: Throwable) {
        pfd?.close()
        // Any other failure is wrapped as PDF_CORRUPT, including a file that is missing or can't
        // be opened.
        reject(promise, SlideException("PDF_CORRUPT", e.message ?: "Unreadable PDF"), "PDF_CORRUPT")
      }
    }
  }

  @ReactMethod
  fun pdfRenderPage(handle: Int, pageIndex: Int, destBase: String, opts: ReadableMap, promise: Promise) {
    worker.execute {
      var bitmap: Bitmap? = null
      try {
        // A handle that was never opened, or was already closed, fails with PDF_CLOSED.
        val session = pdfSessions[handle]
            ?: throw SlideException("PDF_CLOSED", "PDF session closed")
        val renderer = session.second
        val mode = PageOptimizer.Mode.parse(opts.getString("mode"))
        val thumbPath = path(if (opts.hasKey("thumbPath")) opts.getString("thumbPath") ?: "" else "")
        val profile = PageOptimizer.detectProfile(ctx)
        // Render at the target size, shrinking on OOM.
        val policyMode = if (mode == PageOptimizer.Mode.ORIGINAL) PageOptimizer.Mode.HIGH else mode
        var target = PageOptimizer.targetDimension(policyMode, profile)
        var oomRetries = 0
        // A failing openPage, such as an out-of-range index, goes to the outer catch under
        // PDF_RENDER_FAILED.
        val page = renderer.openPage(pageIndex)
        try {
          var rendered: Bitmap? = null
          while (rendered == null) {
            try {
              // Scales the longer page side to the target. Example: a 612x792 page with a target
              // of 2000 gives a ratio of about 2.525 and a 1545x2000 bitmap.
              val ratio = target.toFloat() / max(page.width, page.height)
              val out = Bitmap.createBitmap(
                max(1, (page.width * ratio).roundToInt()),
                max(1, (page.height * ratio).roundToInt()),
                Bitmap.Config.ARGB_8888)
              // Pages draw with transparency, so the bitmap is filled white first; otherwise empty
              // areas would stay transparent.
              out.eraseColor(android.graphics.Color.WHITE) // flatten on white
              try {
                page.render(out, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
              } catch (renderErr: Exception) {
                out.recycle()
                // Draw errors are not retried; only OutOfMemoryError falls through to the
                // shrink-and-retry branch.
                throw SlideException("PDF_RENDER_FAILED", renderErr.message ?: "Page could not be drawn")
              }
              rendered = out
            } catch (oomCaught: OutOfMemoryError) {
              oomRetries++
              if (oomRetries > 2) throw SlideException("OUT_OF_MEMORY", "PDF page too large for available memory")
              System.gc()
              target = (target * 0.75).roundToInt()
            }
          }
          bitmap = rendered
        } finally {
          // The page is closed before encoding, because the renderer allows only one open page at
          // a time.
          page.close()
        }
        val plan = PageOptimizer.analyze(bitmap).copy(hasAlpha = false) // pages are opaque
        val result = PageOptimizer.encodePage(bitmap, path(destBase), policyMode, profile, plan,
          null, false)
        if (thumbPath.isNotEmpty()) PageOptimizer.writeThumbnail(bitmap, thumbPath)
        promise.resolve(toMap(result))
      } catch (e: Throwable) {
        reject(promise, e, "PDF_RENDER_FAILED")
      } finally {
        bitmap?.recycle()
      }
    }
  }

  @ReactMethod
  fun pdfClose(handle: Int, promise: Promise) {
    worker.execute {
      // Removing a handle that isn't open does nothing, and the call still resolves with null.
      pdfSessions.remove(handle)?.let {
        // Each close has its own try, so a failure closing the renderer doesn't keep the
        // descriptor open.
        try { it.second.close() } catch (_: Exception) {}
        try { it.first.close() } catch (_: Exception) {}
      }
      promise.resolve(null)
    }
  }

  // ── archive extraction ────────────────────────────────────────────────────

  /** Fallback extraction through ZipInputStream. */
  private fun extractWithStream(src: File, dest: File): Int {
    // The byte total covers all entries together, so many small entries still count toward one
    // cap.
    var total = 0L
    var count = 0
    ZipInputStream(BufferedInputStream(FileInputStream(src), 8192)).use { zin ->
      val buf = ByteArray(65536)
      while (true) {
        val entry = zin.nextEntry ?: break
        // Every entry name goes through safeTarget before anything is written, so a name escaping
        // dest aborts the whole extraction.
        val out = safeTarget(dest, entry.name)
        // Directory entries are created and not counted; only file entries add to the returned
        // count.
        if (entry.isDirectory) { out.mkdirs(); continue }
        out.parentFile?.mkdirs()
        FileOutputStream(out).use { sink ->
          while (true) {
            val read = zin.read(buf)
            if (read < 0) break
            total += read
            // The cap is checked before each write, so output stops once the total passes the
            // limit.
            if (total > MAX_EXTRACTED_BYTES) {
              throw SlideException("TOO_LARGE", "Presentation is too large once extracted")
            }
            sink.write(buf, 0, read)
          }
        }
        count++
      }
    }
    return count
  }

  /**
   * Same copy rules and byte cap as extractWithStream, but it reads entries through ZipFile's
   * central directory.
   */
  private fun extractWithZipFile(src: File, dest: File): Int {
    var total = 0L
    var count = 0
    ZipFile(src).use { zf ->
      val buf = ByteArray(65536)
      for (entry in zf.entries()) {
        val out = safeTarget(dest, entry.name)
        if (entry.isDirectory) { out.mkdirs(); continue }
        out.parentFile?.mkdirs()
        zf.getInputStream(entry).use { input ->
          FileOutputStream(out).use { sink ->
            while (true) {
              val read = input.read(buf)
              if (read < 0) break
              total += read
              if (total > MAX_EXTRACTED_BYTES) {
                throw SlideException("TOO_LARGE", "Presentation is too large once extracted")
              }
              sink.write(buf, 0, read)
            }
          }
        }
        count++
      }
    }
    return count
  }

  /** Safe extraction with path-traversal protection. */
  @ReactMethod
  fun extractZip(sourcePath: String, destDir: String, promise: Promise) {
    // Resolves with the number of file entries written.
    worker.execute {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          // On API 34+ this removes the platform's default entry-name check, so entry names are
          // judged only by safeTarget.
          try { ZipPathValidator.clearCallback() } catch (_: Throwable) {}
        }
        val src = File(path(sourcePath))
        val dest = File(path(destDir))
        if (!src.exists()) throw SlideException("SOURCE_MISSING", "Archive does not exist")
        if (!dest.exists() && !dest.mkdirs()) {
          throw SlideException("COPY_FAILED", "Could not create extraction folder")
        }
        // A SlideException is rethrown as is, so an escaping entry or the size cap is never
        // retried with the stream reader.
        val extracted = try {
          extractWithZipFile(src, dest)
        } catch (slide: SlideException) {
          throw slide
        } catch (firstError: Exception) {
          Log.w(TAG, "ZipFile failed (${firstError.message}); retrying with stream reader")
          // Partial output from the first attempt is wiped so the stream pass starts from an empty
          // folder.
          dest.deleteRecursively()
          dest.mkdirs()
          try {
            extractWithStream(src, dest)
          } catch (slide: SlideException) {
            throw slide
          } catch (secondError: Exception) {
            // Both failure messages are kept, joined by " / ".
            throw SlideException("CORRUPT_ARCHIVE",
              "${firstError.message} / ${secondError.message}")
          }
        }
        // An archive with no file entries, even one holding only folders, counts as corrupt.
        if (extracted == 0) throw SlideException("CORRUPT_ARCHIVE", "Archive has no entries")
        promise.resolve(extracted)
      } catch (error: Throwable) {
        reject(promise, error, "CORRUPT_ARCHIVE")
      }
    }
  }

  // ── native crash capture ──────────────────────────────────────────────────

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun installCrashCapture(): Boolean {
    // Returns true even when the hook was already installed, since installCrashHook returns early
    // then.
    installCrashHook()
    return true
  }

  /** Synchronous write of a JS crash report. True = persisted. */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun writeCrashReportSync(json: String): Boolean {
    return try {
      // Keeps at most the first 60000 characters and overwrites any earlier report in the same
      // file.
      File(ctx.filesDir, JS_CRASH_FILE).writeText(json.take(60000))
      true
    } catch (_: Throwable) { false }
  }

  private fun installCrashHook() {
    // The flag lives in the companion object, so the hook is installed once per process no matter
    // how many module instances are created.
    if (crashHookInstalled) return
    crashHookInstalled = true
    val appCtx = ctx.applicationContext
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // Writes a report file and then passes the exception on to the handler that was set before, so
    // normal crash handling still runs.
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
      try {
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))
        val stack = sw.toString()
        // Keeps at most the first 20000 characters of the stack trace and replaces any earlier
        // native report.
        File(appCtx.filesDir, NATIVE_CRASH_FILE).writeText(
          "time=${System.currentTimeMillis()}\nthread=${t.name}\nerror=${e.javaClass.name}: ${e.message}\n---\n${stack.take(20000)}")
      } catch (_: Throwable) {}
      // With no handler set before, the exception stops here after the report is written.
      previous?.uncaughtException(t, e)
    }
  }

  // ── SAF folder access ─────────────────────────────────────────────────────

  private fun childDoc(tree: Uri, parentDocId: String, name: String): Pair<String, String>? {
    // Matches a child by exact display name and returns its id and MIME type; with duplicate names
    // the first row the provider returns wins, and no match gives null.
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDocId)
    ctx.contentResolver.query(children,
      arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE), null, null, null)?.use { c ->
      while (c.moveToNext()) {
        if (c.getString(1) == name) return Pair(c.getString(0), c.getString(2) ?: "")
      }
    }
    return null
  }

  /** Create folder path under the granted tree, creating segments as needed. */
  private fun ensureDir(tree: Uri, segments: List<String>): String {
    // Walks the path segments from the tree root; a missing segment, or a same-named child that
    // isn't a folder, gets a new folder created next to it.
    var docId = DocumentsContract.getTreeDocumentId(tree)
    for (segment in segments) {
      val existing = childDoc(tree, docId, segment)
      docId = if (existing != null && existing.second == DocumentsContract.Document.MIME_TYPE_DIR) {
        existing.first
      } else {
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(tree, docId)
        val created = DocumentsContract.createDocument(
          ctx.contentResolver, parentUri,
          DocumentsContract.Document.MIME_TYPE_DIR, segment)
            ?: throw IOException("Could not create folder $segment")
        DocumentsContract.getDocumentId(created)
      }
    }
    return docId
  }

  /**
   * Writes to "<name>.tmp" first so the real file is replaced only after the full text is written.
   */
  @ReactMethod
  fun safWriteText(treeUri: String, segments: ReadableArray, name: String, text: String,
      promise: Promise) {
    worker.execute {
      try {
        val tree = Uri.parse(treeUri)
        val segs = ArrayList<String>()
        // A null array item becomes "", which then names a folder segment.
        for (i in 0 until segments.size()) segs.add(segments.getString(i) ?: "")
        val dirId = ensureDir(tree, segs)
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(tree, dirId)
        // Write to a temp file, then rename it into place.
        val tmpName = "$name.tmp"
        // Remove a leftover temp file.
        childDoc(tree, dirId, tmpName)?.let {
          DocumentsContract.deleteDocument(ctx.contentResolver,
            DocumentsContract.buildDocumentUriUsingTree(tree, it.first))
        }
        val tmpDoc = DocumentsContract.createDocument(ctx.contentResolver, parentUri,
          "application/octet-stream", tmpName)
            ?: throw IOException("Could not create file")
        // Mode "wt" truncates, so the stream holds exactly the new text.
        ctx.contentResolver.openOutputStream(tmpDoc, "wt")!!.use {
          it.write(text.toByteArray(Charsets.UTF_8))
        }
        // Replace target: delete existing, rename tmp into place.
        childDoc(tree, dirId, name)?.let {
          // The old file must go before the rename, or the rename could clash with the existing
          // name.
          DocumentsContract.deleteDocument(ctx.contentResolver,
            DocumentsContract.buildDocumentUriUsingTree(tree, it.first))
        }
        val renamed = DocumentsContract.renameDocument(ctx.contentResolver, tmpDoc, name)
        // If renameDocument returns null, the temp file's URI is returned instead.
        promise.resolve((renamed ?: tmpDoc).toString())
      } catch (e: Throwable) {
        promise.reject("SAF_WRITE_FAILED", e.message, e)
      }
    }
  }

  /**
   * Resolves with null rather than rejecting when any folder or the file is missing.
   */
  @ReactMethod
  fun safReadText(treeUri: String, segments: ReadableArray, name: String, promise: Promise) {
    worker.execute {
      try {
        val tree = Uri.parse(treeUri)
        var docId = DocumentsContract.getTreeDocumentId(tree)
        for (i in 0 until segments.size()) {
          val seg = segments.getString(i) ?: ""
          // Segments are matched by name only; they are not checked to be folders.
          docId = childDoc(tree, docId, seg)?.first ?: run {
            promise.resolve(null); return@execute
          }
        }
        val file = childDoc(tree, docId, name)
        if (file == null) { promise.resolve(null); return@execute }
        val fileUri = DocumentsContract.buildDocumentUriUsingTree(tree, file.first)
        // The whole file is read into memory and decoded as UTF-8.
        promise.resolve(ctx.contentResolver.openInputStream(fileUri)!!.use {
          it.readBytes().toString(Charsets.UTF_8)
        })
      } catch (e: Throwable) {
        promise.reject("SAF_READ_FAILED", e.message, e)
      }
    }
  }

  @ReactMethod
  fun safListNames(treeUri: String, segments: ReadableArray, promise: Promise) {
    worker.execute {
      try {
        val tree = Uri.parse(treeUri)
        var docId = DocumentsContract.getTreeDocumentId(tree)
        for (i in 0 until segments.size()) {
          val name = segments.getString(i) ?: ""
          docId = childDoc(tree, docId, name)?.first ?: run {
            promise.resolve(Arguments.createArray()); return@execute
          }
        }
        val arr = Arguments.createArray()
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        ctx.contentResolver.query(children,
          arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { c ->
          while (c.moveToNext()) arr.pushString(c.getString(0))
        }
        promise.resolve(arr)
      } catch (e: Throwable) {
        promise.reject("SAF_LIST_FAILED", e.message, e)
      }
    }
  }

  // ── native file picker ────────────────────────────────────────────────────

  private var pickPromise: Promise? = null
  /**
   * Holds the pending picker Promise and its target folder between pickFiles and onActivityResult;
   * a non-null pickPromise means a picker is open.
   */
  private var pickDestDir: String? = null

  /**
   * Registered at construction, so every activity result reaches onActivityResult, which ignores
   * other request codes.
   */
  init { ctx.addActivityEventListener(this) }

  @ReactMethod
  fun pickFiles(mimeTypes: ReadableArray, allowMultiple: Boolean, destDir: String, promise: Promise) {
    // Runs on the calling bridge thread rather than the worker, since it only starts an activity.
    val activity = currentActivity
    if (activity == null) { promise.reject("NO_ACTIVITY", "App is not in the foreground."); return }
    // Only one picker at a time; a second call rejects at once and leaves the first one pending.
    if (pickPromise != null) { promise.reject("PICKER_BUSY", "A file picker is already open."); return }
    val types = ArrayList<String>()
    // Null array items are skipped instead of being sent as types.
    for (i in 0 until mimeTypes.size()) types.add(mimeTypes.getString(i) ?: continue)
    val mimes = types.toTypedArray()
    pickPromise = promise
    pickDestDir = destDir
    try {
      // ACTION_OPEN_DOCUMENT is tried first; ACTION_GET_CONTENT is used only when no activity
      // handles the first intent.
      val intent = buildPickIntent(mimes, allowMultiple, Intent.ACTION_OPEN_DOCUMENT)
      activity.startActivityForResult(intent, PICK_REQUEST)
    } catch (_: ActivityNotFoundException) {
      try {
        val intent = buildPickIntent(mimes, allowMultiple, Intent.ACTION_GET_CONTENT)
        activity.startActivityForResult(intent, PICK_REQUEST)
      } catch (e: Exception) {
        // Clears the busy state so a later pickFiles call can start.
        pickPromise = null
        promise.reject("NO_PICKER", "No file picker is available on this device.", e)
      }
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != PICK_REQUEST) return
    val promise = pickPromise ?: return
    val destDir = pickDestDir ?: ""
    // Both fields are cleared before any copying starts, so a new pick can begin while files are
    // still being copied.
    pickPromise = null
    pickDestDir = null
    if (resultCode != Activity.RESULT_OK || data == null) {
      promise.resolve(Arguments.createMap().apply {
        putBoolean("canceled", true)
        putArray("files", Arguments.createArray())
      })
      return
    }
    val uris = ArrayList<Uri>()
    // A multi-select result fills clipData; a single pick comes back only in data.
    data.clipData?.let { clip ->
      for (i in 0 until clip.itemCount) clip.getItemAt(i)?.uri?.let { uris.add(it) }
    } ?: data.data?.let { uris.add(it) }

    // Copying runs on the worker thread. With no URIs the Promise still resolves, as not canceled
    // and with an empty files array.
    worker.execute {
      val files = Arguments.createArray()
      // Names share one millisecond token plus the item index, such as pick_<token>_0 and
      // pick_<token>_1, so items in one pick never clash.
      val token = System.currentTimeMillis()
      for ((i, uri) in uris.withIndex()) {
        files.pushMap(acquire(uri, destDir, "pick_${token}_$i"))
      }
      promise.resolve(Arguments.createMap().apply {
        putBoolean("canceled", false)
        putArray("files", files)
      })
    }
  }

  override fun onNewIntent(intent: Intent) {}

  /** Copy a content URI into our storage and sniff its real kind. */
  private fun acquire(uri: Uri, destDir: String, baseName: String): WritableMap {
    val map = Arguments.createMap()
    val resolver = ctx.contentResolver
    var name: String? = null
    var reportedSize = -1L
    var flags = 0
    try {
      // A failed metadata query is only logged; the copy still goes ahead with fallback values.
      resolver.query(uri, null, null, null, null)?.use { c ->
        if (c.moveToFirst()) {
          val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          if (nameIdx >= 0 && !c.isNull(nameIdx)) name = c.getString(nameIdx)
          val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
          // -1 means the provider reported no size, which turns off the size check after copying.
          reportedSize = if (sizeIdx >= 0 && !c.isNull(sizeIdx)) c.getLong(sizeIdx) else -1L
          val flagsIdx = c.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS)
          if (flagsIdx >= 0 && !c.isNull(flagsIdx)) flags = c.getInt(flagsIdx)
        }
      }
    } catch (e: Exception) {
      Log.i(TAG, "metadata query failed for ${uri.authority}: ${e.message}")
    }
    if (name.isNullOrBlank()) {
      // Falls back to the last URI path segment, and to "file" when there is none.
      name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    }
    val mime = try { resolver.getType(uri) } catch (_: Exception) { null }
    map.putString("name", name)
    map.putString("mime", mime)
    map.putString("provider", uri.authority ?: uri.scheme ?: "")
    map.putDouble("reportedSize", reportedSize.toDouble())
    Log.i(TAG, "acquire ${uri.scheme}://${uri.authority} name=$name mime=$mime size=$reportedSize flags=$flags")

    // Fills the shared map with the failure fields and returns it, so each early exit is a single
    // return.
    fun fail(code: String, detail: String): WritableMap {
      Log.w(TAG, "acquire failed $code: $detail (${uri.authority}, $name, $mime)")
      map.putBoolean("ok", false)
      map.putString("code", code)
      map.putString("detail", detail)
      return map
    }

    val input = try {
      openStream(uri, mime, flags) ?: return fail("OPEN_FAILED", "Provider returned no data stream")
    } catch (e: SecurityException) {
      return fail("PERMISSION_DENIED", e.message ?: "Read permission denied")
    } catch (e: FileNotFoundException) {
      return fail("OPEN_FAILED", e.message ?: "File not found")
    } catch (e: Exception) {
      return fail("OPEN_FAILED", e.message ?: e.javaClass.simpleName)
    }

    val dir = File(path(destDir))
    if (!dir.exists() && !dir.mkdirs()) {
      try { input.close() } catch (_: Exception) {}
      return fail("COPY_FAILED", "Could not create import folder")
    }
    // Data goes to a ".part" file and is renamed only after every check passes, so a failed copy
    // leaves no file with a final name.
    val part = File(dir, "$baseName.part")
    // First bytes of the stream, used to detect the real file kind.
    val header = ByteArray(16)
    var headerLen = 0
    var copied = 0L
    try {
      input.use { source ->
        FileOutputStream(part).use { sink ->
          val buf = ByteArray(65536)
          while (true) {
            val read = source.read(buf)
            if (read < 0) break
            // Collects the first 16 bytes across reads. Example: a first read of 10 bytes fills
            // header[0..9], and the next read adds 6 more.
            if (headerLen < 16) {
              val n = min(16 - headerLen, read)
              System.arraycopy(buf, 0, header, headerLen, n)
              headerLen += n
            }
            sink.write(buf, 0, read)
            copied += read
          }
          // Flushes the data to disk before the size checks and the rename.
          sink.fd.sync()
        }
      }
    } catch (e: SecurityException) {
      part.delete()
      return fail("PERMISSION_DENIED", e.message ?: "Read permission revoked during copy")
    } catch (e: IOException) {
      part.delete()
      val msg = e.message ?: ""
      // Reported as NO_SPACE when the message names ENOSPC or under 8 MiB of usable space is left.
      if (msg.contains("ENOSPC") || dir.usableSpace < 8388608L) return fail("NO_SPACE", msg)
      return fail("COPY_FAILED", msg.ifBlank { e.javaClass.simpleName })
    }

    if (copied == 0L) {
      part.delete()
      return fail("EMPTY_FILE", "0 bytes read (cloud file not downloaded?)")
    }
    // Checked only when the provider gave a positive size; any mismatch, larger or smaller, fails.
    if (reportedSize > 0L && copied != reportedSize) {
      part.delete()
      return fail("INCOMPLETE_COPY", "Copied $copied of $reportedSize bytes")
    }
    // The extension comes from the sniffed header rather than the display name or MIME type.
    val kind = FileSignature.detect(header, headerLen)
    val dest = File(dir, "$baseName.${FileSignature.extension(kind)}")
    if (!part.renameTo(dest)) {
      part.delete()
      return fail("COPY_FAILED", "Could not finalize copy")
    }
    Log.i(TAG, "acquired $name -> ${dest.name} ($copied bytes, kind=$kind)")
    map.putBoolean("ok", true)
    map.putString("path", "file://" + dest.absolutePath)
    map.putString("kind", kind)
    map.putDouble("size", copied.toDouble())
    return map
  }

  /**
   * Tries three ways to open the document in turn and returns the first stream a provider gives,
   * or null.
   */
  private fun openStream(uri: Uri, mime: String?, flags: Int): InputStream? {
    val resolver = ctx.contentResolver
    // 1. Direct read, unless the provider flags the document as virtual.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
      (flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) == 0) {
      resolver.openInputStream(uri)?.let { return it }
    }
    // 2. Typed stream (Android N+).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      var types = resolver.getStreamTypes(uri, mime ?: "*/*")
      if (types == null) types = resolver.getStreamTypes(uri, "*/*")
      val type = types?.firstOrNull()
      if (type != null) {
        resolver.openTypedAssetFileDescriptor(uri, type, null)
            ?.let { return it.createInputStream() }
      }
    }
    // 3. Plain descriptor.
    resolver.openAssetFileDescriptor(uri, "r")?.let { return it.createInputStream() }
    return null
  }

  // ── haptics ───────────────────────────────────────────────────────────────

  @ReactMethod
  fun haptic() {
    // Does nothing without a foreground activity; the feedback has to run on the UI thread.
    val activity = currentActivity ?: return
    activity.runOnUiThread {
      activity.window?.decorView?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }
  }

  /**
   * Closes every open PDF session and stops the worker from taking new jobs.
   */
  override fun invalidate() {
    // Both closes share one try, so if the renderer close throws, that session's descriptor stays
    // open.
    for ((pfd, renderer) in pdfSessions.values) {
      try {
        renderer.close()
        pfd.close()
      } catch (_: Exception) {}
    }
    pdfSessions.clear()
    worker.shutdown()
    super.invalidate()
  }

  companion object {
    private const val TAG = "PageTools"
    private const val PICK_REQUEST = 47211

    /** Bundles abort above this (zip-bomb guard). */
    private const val MAX_EXTRACTED_BYTES = 1024L * 1024L * 1024L

    /** Build an ACTION_GET_CONTENT / ACTION_OPEN_DOCUMENT intent. */
    private fun buildPickIntent(mimes: Array<String>, allowMultiple: Boolean, action: String): Intent {
      val intent = Intent(action)
      intent.addCategory(Intent.CATEGORY_OPENABLE)
      intent.type = if (mimes.size == 1) mimes[0] else "*/*"
      if (mimes.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes)
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      return intent
    }

    /**
     * Both report files are written under the app's files folder.
     */
    const val NATIVE_CRASH_FILE = "pending-crash-native.txt"
    const val JS_CRASH_FILE = "pending-crash-js.json"

    @Volatile private var crashHookInstalled = false
  }
}
