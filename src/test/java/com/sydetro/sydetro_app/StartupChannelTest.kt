package com.sydetro.sydetro_app

import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartupChannelTest {
    @Test
    fun firstFrameIsReportedAndPushed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        shadowOf(Looper.getMainLooper()).idle()
        val reply = messenger.callFromDart("com.sydetro.sydetro_app/startup", "isFirstFrameDisplayed")
        assertEquals(true, reply.value)
        assertTrue(messenger.dartCalls.any { it.first == "com.sydetro.sydetro_app/startup" && it.second == "onFirstFrameDisplayed" })
        assertTrue(messenger.callFromDart("com.sydetro.sydetro_app/startup", "other").isNotImplemented)
    }
}
