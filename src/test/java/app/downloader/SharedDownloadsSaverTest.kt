package app.downloader

import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.renvinix.app.MainActivity
import com.renvinix.app.call
import com.renvinix.app.closeMediaProvider
import com.renvinix.app.launchApp
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

/** Jobs 2 to 6, each through MainActivity's channel, with the media provider stand-in as the device's. */
@RunWith(RobolectricTestRunner::class)
class SharedDownloadsSaverTest {

    private val app: MainActivity = launchApp()

    @After
    fun tearDown() = closeMediaProvider()

    private fun job(method: String, vararg arguments: Pair<String, Any?>) =
        app.call(method, mapOf(*arguments)) as Map<*, *>

    private fun prepare(opKey: String) = job("prepare", "folder" to "Apps", "fileName" to "tool.apk", "opKey" to opKey)

    private fun source(bytes: ByteArray) = File.createTempFile("src", ".bin").apply { writeBytes(bytes) }.path

    private fun commit(uri: Any?, sourcePath: String, length: Int, opKey: String) = job(
        "commit", "uri" to uri, "sourcePath" to sourcePath, "expectedLength" to length,
        "folder" to "Apps", "fileName" to "tool.apk", "opKey" to opKey,
    )

    private fun inspect(uri: Any?, length: Int, folder: String = "Apps") =
        job("inspect", "uri" to uri, "expectedLength" to length, "folder" to folder)

    private fun displayName(uri: Any?): String? =
        app.contentResolver.query(Uri.parse(uri as String), arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null)!!
            .use { if (it.moveToFirst()) it.getString(0) else null }

    @Test
    fun prepareGivesOnePendingRowPerOpKey() {
        val first = prepare("op1")
        assertEquals("pending", first["status"])
        assertTrue((first["uri"] as String).matches(Regex("content://media/external_primary/downloads/\\d+")))
        assertEquals(first, prepare("op1"))
        assertEquals(mapOf("status" to "invalid", "reason" to "bad_arguments"), prepare("op 1"))
    }

    @Test
    fun commitPublishesTheFileUnderAFreeName() {
        val bytes = ByteArray(3000) { it.toByte() }
        val uri = prepare("op1")["uri"] as String
        val published = commit(uri, source(bytes), 3000, "op1")
        assertEquals(mapOf("status" to "published", "uri" to uri, "size" to 3000L), published)
        assertEquals("tool.apk", displayName(uri))
        val saved = app.contentResolver.openFileDescriptor(Uri.parse(uri), "r")
        assertArrayEquals(bytes, ParcelFileDescriptor.AutoCloseInputStream(saved).use { it.readBytes() })

        val second = prepare("op2")["uri"]
        assertEquals("published", commit(second, source(ByteArray(10)), 10, "op2")["status"])
        assertEquals("tool (2).apk", displayName(second))

        val third = prepare("op3")["uri"]
        assertEquals(mapOf("status" to "source_invalid"), commit(third, source(ByteArray(10)), 11, "op3"))
    }

    @Test
    fun inspectTellsTheRowsState() {
        val uri = prepare("op1")["uri"]
        assertEquals(mapOf("status" to "pending", "uri" to uri, "size" to 0L), inspect(uri, 5))
        commit(uri, source(ByteArray(5)), 5, "op1")
        assertEquals(mapOf("status" to "published", "uri" to uri, "size" to 5L), inspect(uri, 5))
        assertEquals(mapOf("status" to "invalid", "reason" to "wrong_folder"), inspect(uri, 5, "Other"))
        app.contentResolver.delete(Uri.parse(uri as String), null, null)
        assertEquals(mapOf("status" to "missing"), inspect(uri, 5))
    }

    @Test
    fun discardPendingRemovesTheOwnedRow() {
        val uri = prepare("op1")["uri"]
        val arguments = mapOf("uri" to uri, "opKey" to "op1", "folder" to "Apps", "fileName" to "tool.apk")
        assertEquals(true, app.call("discardPending", arguments))
        assertEquals(mapOf("status" to "missing"), inspect(uri, 5))
    }

    @Test
    fun cancelStopsPrepareAndCommitUntilCleared() {
        val uri = prepare("op1")["uri"]
        app.call("markCancelled", mapOf("opKey" to "op1"))
        assertEquals("cancelled", prepare("op1")["reason"])
        val committed = commit(uri, source(ByteArray(5)), 5, "op1")
        val outcome = listOf("status", "reason", "pendingDeleted").map(committed::get)
        assertEquals(listOf("error", "cancelled", true), outcome)
        assertEquals(mapOf("status" to "missing"), inspect(uri, 5))
        app.call("clearCancelled", mapOf("opKey" to "op1"))
        assertEquals("pending", prepare("op1")["status"])
    }

    @Test
    fun namingAndPathRules() {
        assertEquals("Apps/x", SharedDownloadsSaver.cleanSubfolder("/Apps//x/../"))
        assertEquals("Download/Apps/", SharedDownloadsSaver.normalizeRelativePath("/Download/Apps"))
        assertEquals("dlpending_op1.apk", SharedDownloadsSaver.pendingDisplayName("op1", "Tool.APK"))
        assertEquals("dlpending_op1", SharedDownloadsSaver.pendingDisplayName("op1", "notes."))
        val prefix = "dlpending_op1"
        assertTrue(SharedDownloadsSaver.matchesPendingName("dlpending_op1 (1).apk", "dlpending_op1.apk", prefix))
        assertFalse(SharedDownloadsSaver.matchesPendingName("dlpending_op12.apk", "dlpending_op1.apk", prefix))
        assertEquals("a.tar (2).gz", SharedDownloadsSaver.numberedFileName("a.tar.gz", 2))
        assertEquals(".profile (3)", SharedDownloadsSaver.numberedFileName(".profile", 3))
        assertTrue(SharedDownloadsSaver.isOutOfSpaceError(IOException("write failed", IOException("ENOSPC"))))
        assertFalse(SharedDownloadsSaver.isOutOfSpaceError(IOException("EACCES")))
    }
}
