/*
 * Runs the three packages' modules outside an app: a JUnit test reads a list of calls from system
 * properties, invokes each module method by reflection with JSON arguments turned into bridge
 * types, and prints how each call ended. HostPromise lets the host block until a promise settles,
 * and answerPicker stands in for the system picker whenever a call starts an activity for result.
 * Haptic feedback on the activity's window and the final contents of the files folder are printed
 * too, so a run shows side effects.
 */
package com.telsavex.lite

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.FolderDocumentsProvider
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A Promise that records how it was settled, so a host or a test can wait for it and read it. */
class HostPromise : Promise {
  /**
   * One count: await returns after the first resolve or reject.
   */
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  /**
   * The two-argument form goes through the three-argument one, so both record code and message.
   */
  override fun reject(code: String, message: String?) = reject(code, message, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code; this.message = message; settled.countDown()
  }

  /** Waits for the answer; true when it came. */
  fun await(): Boolean = settled.await(60, TimeUnit.SECONDS)
}

/** What the system picker returns for the picked documents: one in data, several in clipData. */
fun pickerResult(uris: List<Uri>): Intent = Intent().apply {
  // Needs at least one URI; for several, the first seeds the ClipData with an empty label and the
  // rest are added after it.
  if (uris.size == 1) data = uris[0] else clipData = ClipData.newRawUri("", uris[0]).apply {
    uris.drop(1).forEach { addItem(ClipData.Item(it)) }
  }
}

/** The JSON form of what a module hands back across the bridge. */
fun toJson(value: Any?): String = JSONArray().put(JSONObject.wrap(when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  else -> value
})).toString().removeSurrounding("[", "]").replace("\\/", "/")

/**
 * Does React Native's part, and no more, for a run from the command line:
 * `mvn -B -q test -Dtest=ExampleHost -Dcalls='[["Module.method", arg, ...], ...]'`, with `-Dtree=<folder>`
 * to grant a folder and `-Dpick=<file>,<file>` for what the file picker returns.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Resumed before any call so modules that need a current activity, such as the picker, find
    // one.
    context.onHostResume(activity)
    // Keyed by module name, the part before the dot in each call.
    val modules = listOf(PageToolsPackage(), PdfToImagePackage(), SafeZipPackage())
      .flatMap { it.createNativeModules(context) }.associateBy { it.name }
    System.getProperty("tree")?.let {
      FolderDocumentsProvider.register(TREE_AUTHORITY, File(it))
      // Printed so the tree URI can be pasted into later calls' arguments.
      println("host: tree ${DocumentsContract.buildTreeDocumentUri(TREE_AUTHORITY, FolderDocumentsProvider.ROOT)}")
    }
    val picks = System.getProperty("pick")?.split(',')?.map { File(it).absoluteFile }
    // Rooted at /, so each picked file is addressed by its absolute path without the leading
    // slash, as answerPicker builds it.
    if (picks != null) FolderDocumentsProvider.register(PICK_AUTHORITY, File("/"))

    val calls = JSONArray(System.getProperty("calls") ?: "[]")
    // -1 means no feedback seen yet; a line is printed only when the last performed constant
    // changes after a call.
    var haptic = -1
    for (i in 0 until calls.length()) {
      val call = calls.getJSONArray(i)
      val name = call.getString(0)
      println("$name -> " + call(modules, name, call, context, activity, picks))
      shadowOf(activity.window.decorView).lastHapticFeedbackPerformed().let {
        if (it != haptic) println("host: haptic $it performed on the activity's window")
        haptic = it
      }
    }
    val files = context.filesDir
    println("host: files folder $files: ${files.list()?.sorted()}")
  }

  private fun call(modules: Map<String, NativeModule>, name: String, call: JSONArray,
      context: ReactApplicationContext, activity: Activity, picks: List<File>?): String {
    val module = modules[name.substringBefore('.')] ?: return "no such module"
    // Overloads are not told apart: the first public method with that name and @ReactMethod is
    // used.
    val method = module.javaClass.methods.firstOrNull {
      it.name == name.substringAfter('.') && it.isAnnotationPresent(ReactMethod::class.java)
    } ?: return "no such method"
    val promise = HostPromise()
    // Parameter i takes element i + 1 of the call, element 0 being the name; a Promise parameter
    // takes the recording promise in place of its slot.
    val args = method.parameterTypes.mapIndexed { i, type ->
      if (type == Promise::class.java) promise else argument(call.opt(i + 1), type)
    }
    val returned = method.invoke(module, *args.toTypedArray())
    // Answered before waiting on the promise, because a picker call settles only after its
    // activity result arrives; reading the started activity also consumes it.
    shadowOf(activity).nextStartedActivityForResult?.let { started ->
      println("host: activity started for result: ${started.intent.action}")
      answerPicker(context, activity, started.requestCode, picks)
    }
    // Methods without a Promise parameter report their return value at once.
    if (Promise::class.java !in method.parameterTypes) {
      return if (method.returnType == Void.TYPE) "done" else "return ${toJson(returned)}"
    }
    // await gives up after 60 seconds.
    if (!promise.await()) return "no answer"
    return if (promise.code != null) "reject ${promise.code} ${promise.message}" else "resolve ${toJson(promise.value)}"
  }

  /** Answers the picker as the system's would: the picked files as documents, or canceled. */
  private fun answerPicker(context: ReactApplicationContext, activity: Activity, requestCode: Int,
      picks: List<File>?) {
    // Without -Dpick the picker is canceled, so the call still settles.
    if (picks == null) {
      context.onActivityResult(activity, requestCode, Activity.RESULT_CANCELED, null)
      return
    }
    val uris = picks.map { DocumentsContract.buildDocumentUri(PICK_AUTHORITY, it.path.removePrefix("/")) }
    context.onActivityResult(activity, requestCode, Activity.RESULT_OK, pickerResult(uris))
  }

  private fun argument(value: Any?, type: Class<*>): Any? = when {
    // A JSON null and a missing argument both become null.
    value == null || value == JSONObject.NULL -> null
    type == Int::class.javaPrimitiveType -> (value as Number).toInt()
    type == ReadableMap::class.java -> Arguments.createMap().also { map ->
      val json = value as JSONObject
      // Nested objects and JSON nulls match no branch and are left out of the map; arrays go
      // through the ReadableArray branch below.
      for (key in json.keys()) when (val v = json.get(key)) {
        is String -> map.putString(key, v)
        is Boolean -> map.putBoolean(key, v)
        is Int -> map.putInt(key, v)
        is Number -> map.putDouble(key, v.toDouble())
        is JSONArray -> map.putArray(key, argument(v, ReadableArray::class.java) as ReadableArray)
      }
    }
    // Every element is pushed with getString; other parameter types get the parsed JSON value
    // unchanged, so it must already match the parameter's type.
    type == ReadableArray::class.java -> Arguments.createArray().also { array ->
      val json = value as JSONArray
      for (i in 0 until json.length()) array.pushString(json.getString(i))
    }
    else -> value
  }

  companion object {
    /**
     * Authorities the host registers with FolderDocumentsProvider, one for the granted tree and
     * one for picked files.
     */
    const val TREE_AUTHORITY = "com.telsavex.lite.documents"
    const val PICK_AUTHORITY = "com.telsavex.lite.picks"
  }
}
