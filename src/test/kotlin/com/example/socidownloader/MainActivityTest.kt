/*
 * Robolectric tests that start the app from its launcher entry and drive it against a local HTTP
 * bridge serving small video files from a temporary folder. Before each test the bridge starts on
 * a free loopback port and its address goes into the "bridge.url" system property, and after each
 * test it stops and the property is cleared. The helpers type a link, tap the download button,
 * answer the permission prompt and pump the main looper until the button is enabled again. The
 * tests then check the shadow DownloadManager's queued requests, the latest toast and the button
 * label. bridgeAnswering swaps in a one-answer server and restores the main bridge when closed.
 */
package com.example.socidownloader

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.gms.ads.AdView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import videobridge.VideoBridge

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val videos = TemporaryFolder()

    private lateinit var bridge: HttpServer

    @Before
    fun startBridge() {
        // The bridge maps a link's last path segment to <id>.mp4 in this folder, so links ending
        // in 7301 or 7302 resolve and any other id gets 404.
        videos.newFile("7301.mp4").writeBytes(byteArrayOf(1, 2, 3))
        videos.newFile("7302.mp4").writeBytes(byteArrayOf(4, 5, 6))
        // Port 0 lets the system choose a free port, and the real port is read back from
        // bridge.address.port.
        bridge = VideoBridge.start(videos.root.toPath(), 0)
        pointAppAt(bridge)
    }

    @After
    fun stopBridge() {
        bridge.stop(0)
        System.clearProperty("bridge.url")
    }

    /**
     * Uses the port the server actually bound, so servers started on port 0 can be reached.
     */
    private fun pointAppAt(server: HttpServer) = System.setProperty("bridge.url", "http://127.0.0.1:${server.address.port}/")

    // Starts the app as Android does: the manifest's launcher entry.
    private fun launch(): ActivityController<Activity> {
        val app = RuntimeEnvironment.getApplication()
        // The `!!` fails the test at once if the manifest declares no launcher entry.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    private fun Activity.button() = findViewById<Button>(R.id.btn_download)

    /**
     * The shadow records enqueued requests instead of downloading them, so the tests read back
     * URI, title and destination.
     */
    private fun Activity.downloads() = shadowOf(getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    private fun Activity.requestCount() = downloads().requestCount

    /**
     * The tests use id 0 for the first enqueued request and id 1 for the second.
     */
    private fun Activity.request(id: Long) = shadowOf(downloads().getRequest(id))

    // Answers the open permission question the way Android delivers the answer.
    private fun Activity.answer(grant: Int) {
        // Assumes a permission request is pending; the single-element result array below assumes
        // it asked for exactly one permission.
        val question = shadowOf(this).lastRequestedPermission
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", question.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(grant))
        // The "@android:requestPermissions:" key routes this result to the activity's
        // onRequestPermissionsResult, as a real permission dialog would.
        shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", question.requestCode, Activity.RESULT_OK, data)
    }

    // Types the link, taps the button, denies notifications and waits for the bridge.
    private fun Activity.download(link: String) {
        findViewById<EditText>(R.id.et_url).setText(link)
        button().performClick()
        answer(PackageManager.PERMISSION_DENIED)
        // At most 200 rounds of 25 ms, about 5 seconds. If the click never disabled the button,
        // this returns on the first check. If the button never comes back, the loop ends quietly
        // and the caller's assertions report it.
        repeat(200) {
            if (button().isEnabled) return
            Thread.sleep(25)
            // Runs the main-thread tasks that the background bridge call posted, such as
            // re-enabling the button and showing the toast.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun Activity.assertLinkError() {
        assertEquals(getString(R.string.error_link), ShadowToast.getTextOfLatestToast())
        assertTrue(button().isEnabled)
        assertEquals(getString(R.string.button_text), button().text.toString())
        assertEquals(0, requestCount())
        // Clears the toast, so the next check cannot pass on a leftover message.
        ShadowToast.reset()
    }

    @Test
    fun startShowsTheScreenWithABannerInEachSlot() {
        val activity = launch().get()
        val field = activity.findViewById<EditText>(R.id.et_url)
        assertEquals(activity.getString(R.string.hint_text), field.hint.toString())
        // Index 2 is the right-hand compound drawable, the icon that the clear test taps.
        assertNotNull(field.compoundDrawables[2])
        assertEquals(activity.getString(R.string.button_text), activity.button().text.toString())
        for (slot in listOf(R.id.top_ad_layout, R.id.bottom_ad_layout)) {
            val container = activity.findViewById<LinearLayout>(slot)
            assertEquals(1, container.childCount)
            assertTrue(container.getChildAt(0) is AdView)
        }
    }

    @Test
    fun downloadHandsTheBridgesVideoToDownloadManager() {
        val activity = launch().get()
        activity.download("https://www.tiktok.com/@someone/video/7301")

        val request = activity.request(0)
        assertEquals("http://127.0.0.1:${bridge.address.port}/7301.mp4", request.uri.toString())
        assertEquals("SociDown Video İndiriliyor", request.title)
        assertTrue(request.description.matches(Regex("SociDown_\\d+\\.mp4")))
        // The file name in the destination must match the description.
        assertTrue(request.destination.path!!.endsWith("/Download/${request.description}"))
        assertEquals(activity.getString(R.string.success_msg), ShadowToast.getTextOfLatestToast())
        val text = activity.button().text as Spanned
        assertTrue(activity.button().isEnabled)
        assertEquals(activity.getString(R.string.button_text) + "  ✓", text.toString())
        val check = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        assertEquals(text.indexOf("✓"), text.getSpanStart(check))
        // A hex literal this large is a Long in Kotlin, so toInt() is needed to compare it with
        // the span's int ARGB color.
        assertEquals(0xFF4CAF50.toInt(), check.foregroundColor)

        // The bridge strips "?lang=tr" before taking the id, so this resolves to 7302. It becomes
        // the second request, id 1.
        activity.download("https://www.tiktok.com/@someone/video/7302?lang=tr")
        assertEquals(2, activity.requestCount())
        assertEquals("http://127.0.0.1:${bridge.address.port}/7302.mp4", activity.request(1).uri.toString())
    }

    @Test
    fun linkErrorsRequestNothing() {
        val activity = launch().get()
        activity.button().performClick()
        // With an empty field, no permission question is asked at all.
        assertNull(shadowOf(activity).lastRequestedPermission)
        activity.assertLinkError()

        activity.download("https://www.tiktok.com/@someone/video/9999")
        activity.assertLinkError()

        // Neither answer carries a download_url; the test expects both to end in the link error.
        for (answer in listOf("{}", "{\"url\": \"https://cdn.error.com/v.mp4\"}")) {
            bridgeAnswering(answer).use { activity.download("https://www.tiktok.com/@someone/video/7301") }
            activity.assertLinkError()
        }

        // With the bridge stopped the connection fails, and that too must end in the link error.
        bridge.stop(0)
        activity.download("https://www.tiktok.com/@someone/video/7301")
        activity.assertLinkError()
    }

    @Test
    fun bridgeAnswerWithoutDownloadUrlFallsBackToUrl() {
        val activity = launch().get()
        bridgeAnswering("{\"url\": \"http://127.0.0.1:1/v.mp4\"}").use {
            activity.download("https://www.tiktok.com/@someone/video/7301")
        }
        // The shadow only records the request, so port 1 is never contacted.
        assertEquals("http://127.0.0.1:1/v.mp4", activity.request(0).uri.toString())
    }

    @Test
    fun androidNineWithoutStoragePermissionDownloadsNothing() {
        val sdk = Build.VERSION.SDK_INT
        // SDK 28 makes the app ask for WRITE_EXTERNAL_STORAGE instead of notifications. The
        // finally block restores the value so later tests in the same JVM see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            val activity = launch().get()
            activity.findViewById<EditText>(R.id.et_url).setText("https://www.tiktok.com/@someone/video/7301")
            activity.button().performClick()
            val question = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), question.requestedPermissions.toList())
            activity.answer(PackageManager.PERMISSION_DENIED)
            assertEquals("Depolama izni reddedildi.", ShadowToast.getTextOfLatestToast())
            assertEquals(0, activity.requestCount())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun clearIconEmptiesTheLinkAndOtherTouchesKeepIt() {
        val activity = launch().get()
        // Idling lets layout run, so the field has a size and a screen position.
        shadowOf(Looper.getMainLooper()).idle()
        val field = activity.findViewById<EditText>(R.id.et_url)
        field.setText("https://www.tiktok.com/@someone/video/7301")
        val location = IntArray(2).also { field.getLocationOnScreen(it) }
        val y = location[1] + field.height / 2f
        fun touchAt(x: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // The arguments are downTime, eventTime, action, x, y and metaState; y stays at the
            // field's vertical middle.
            field.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0))
        }

        // A point near the left edge, far from the icon, must leave the text alone.
        touchAt(location[0] + 5f)
        assertEquals("https://www.tiktok.com/@someone/video/7301", field.text.toString())
        // Aims at the icon's center: for a width of 500, right padding of 20 and icon width of 48,
        // x is left + 500 − 20 − 24, which is left + 456.
        touchAt(location[0] + field.width - field.paddingRight - field.compoundDrawables[2].bounds.width() / 2f)
        assertEquals("", field.text.toString())
    }

    @Test
    fun lateAnswerAfterLeavingStartsNothing() {
        val controller = launch()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.et_url).setText("https://www.tiktok.com/@someone/video/7301")
        activity.button().performClick()
        // The activity is destroyed before the answer arrives, so the grant below reaches a
        // finished activity.
        controller.pause().stop().destroy()

        activity.answer(PackageManager.PERMISSION_GRANTED)
        assertTrue(activity.button().isEnabled)
        assertEquals(activity.getString(R.string.button_text), activity.button().text.toString())
        assertEquals(0, activity.requestCount())
    }

    // A bridge that gives one fixed answer, for the answers the stand-in never gives.
    private fun bridgeAnswering(json: String): AutoCloseable {
        // Port 0 on loopback, so it never collides with the main bridge.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val body = json.toByteArray()
        // The same body is returned for every path and query.
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        pointAppAt(server)
        return AutoCloseable {
            server.stop(0)
            // Points the app back at the main bridge, so later downloads in the same test reach
            // the real files.
            pointAppAt(bridge)
        }
    }
}
