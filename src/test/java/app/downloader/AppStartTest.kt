package app.downloader

import com.renvinix.app.call
import com.renvinix.app.closeMediaProvider
import com.renvinix.app.launchApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After
    fun tearDown() = closeMediaProvider()

    @Test
    fun startsAndAnswersOnTheChannel() {
        val app = launchApp()
        assertEquals("com.renvinix.app", app.packageName)
        assertEquals(true, app.call("isSupported"))
        assertEquals("notImplemented", app.call("download"))
    }
}
