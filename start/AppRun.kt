package com.renvinix.app

import android.os.Looper
import android.provider.MediaStore
import app.downloader.BaseMainActivity
import com.android.providers.media.MediaProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.File

/**
 * The start: launches MainActivity in Robolectric with the media provider stand-in registered, plays the Dart
 * side with the calls in the file named by -Dcalls (a method's name, then its arguments as a JSON object, one
 * call a line) and prints each reply. `mvn -q test -Dtest=AppRun -Dcalls=calls.txt`
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val app = launchApp()
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            val json = JSONObject(line.substringAfter(' ', "{}"))
            val method = line.substringBefore(' ')
            println("$method -> ${app.call(method, json.keys().asSequence().associateWith { json.get(it) })}")
        }
    }
}

/** The host's part: the device's media provider, then MainActivity launched. */
fun launchApp(): MainActivity {
    Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Ends the media provider stand-in of a test, as the device would at its shutdown. */
fun closeMediaProvider() = ShadowContentResolver.getProvider(MediaStore.Downloads.EXTERNAL_CONTENT_URI).shutdown()

/** The Dart side: sends [method] on the channel and runs the main looper until the reply comes. */
fun MainActivity.call(method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
    var reply: Any? = NoReply
    val result = object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            reply = "error($errorCode, $errorMessage)"
        }
        override fun notImplemented() { reply = "notImplemented" }
    }
    flutterEngine!!.dartExecutor.binaryMessenger.send(BaseMainActivity.CHANNEL, MethodCall(method, arguments), result)
    val deadline = System.currentTimeMillis() + 30_000
    while (reply === NoReply && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
    return reply
}

private object NoReply {
    override fun toString() = "no reply"
}
