/*
 * Robolectric tests drive the paper screen through MainActivity against a local HTTP server. The
 * server serves four bytes at /paper.pdf and answers 404 for every other path. Its handler first
 * waits on gate, so a test that sets a one-count latch holds the download mid-flight until it
 * counts down. tearDown releases the gate before stopping the server. Checks read views, shadows,
 * toasts, dialogs and preferences, and Glide's request tagged on an ImageView tells which image
 * was asked for.
 */
package com.drasalio.university.android

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.drasalio.university.android.utils.SharedPrefManager
import com.gujarat.board.android.R
import com.sun.net.httpserver.HttpServer
import net.frederico.showtipsview.ShowTipsView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * Matches the model resource id in the text of the request Glide keeps under its tag on the view.
 */
private fun ImageView.shows(id: Int) =
    getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString().contains("[model=$id,")

/** The README's start: the app with -DpaperName, -DpaperUrl, -DfolderName, and what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val intent = Intent()
        // An unset system property is put as a null extra.
        listOf("paperName", "paperUrl", "folderName").forEach { intent.putExtra(it, System.getProperty(it)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Prints rather than asserts, since what shows depends on the properties given.
        println("Toolbar title: " + activity.findViewById<TextView>(R.id.toolBarTitle).text)
        println("WebView loads: " + shadowOf(activity.findViewById<WebView>(R.id.webview_paper)).lastLoadedUrl)
        val downloaded = activity.findViewById<ImageView>(R.id.download).shows(R.drawable.downloaded)
        println("Download icon: " + if (downloaded) "downloaded" else "download")
    }
}

@RunWith(RobolectricTestRunner::class)
class PaperScreenTest {
    /**
     * A zero count lets requests through at once; the handler reads the field per request, so
     * replacing it before the fetch is enough.
     */
    private var gate = CountDownLatch(0)
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            gate.await()
            // Length 4 matches the four bytes written, which downloadSavesThePaper reads back from
            // the cache.
            if (it.requestURI.path == "/paper.pdf") it.sendResponseHeaders(200, 4).also { _ -> it.responseBody.write("%PDF".toByteArray()) }
            else it.sendResponseHeaders(404, -1)
            it.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/paper.pdf"
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs by lazy { SharedPrefManager.init(app); SharedPrefManager.getInstance()!! }
    /**
     * The saved copy's expected place: a folder named by folderName and a file named by paperName,
     * from the extras open passes.
     */
    private val cached get() = File(app.cacheDir, "Maths/Maths 2020")

    @After
    fun tearDown() {
        gate.countDown()
        server.stop(0)
        // Glide keeps a process-wide instance; tearing it down keeps one test's requests out of
        // the next.
        Glide.tearDown()
    }

    private fun open(paperUrl: String = url) = Robolectric.buildActivity(MainActivity::class.java,
        Intent().putExtra("paperName", "Maths 2020").putExtra("paperUrl", paperUrl).putExtra("folderName", "Maths")
    ).setup()

    private fun MainActivity.icon() = findViewById<ImageView>(R.id.download)

    /**
     * Polls for up to five seconds and runs posted main-thread work each round, because the
     * download ends on its own thread and reports through the main looper.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Taps the download icon with the permission granted and returns the progress dialog. */
    private fun MainActivity.tapToDownload(): Dialog {
        // The permission is granted before the tap, so the click goes straight to the download
        // instead of a prompt.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        icon().performClick()
        return getLatestDialog().also { assertTrue(it.isShowing) }
    }

    /**
     * A shown tip is the last child added to the decor view; any other last child gives null.
     */
    private fun MainActivity.tip() = (window.decorView as ViewGroup).let { it.getChildAt(it.childCount - 1) as? ShowTipsView }

    @Test
    fun startShowsThePaperInTheViewer() {
        // The query parameters prove the viewer URL carries the paper URL whole, encoded so that
        // it parses back intact.
        val activity = open("$url?v=1&lang=en").get()
        assertEquals("Maths 2020", activity.findViewById<TextView>(R.id.toolBarTitle).text)
        assertEquals("Maths 2020", activity.findViewById<TextView>(R.id.txt_title_paper).text)
        assertTrue(activity.findViewById<ImageView>(R.id.finalreviseImage).shows(R.raw.loading_small))
        assertTrue(activity.icon().visibility == View.VISIBLE && activity.icon().shows(R.raw.download))
        val web = activity.findViewById<WebView>(R.id.webview_paper)
        val shadow = shadowOf(web)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(shadow.lastLoadedUrl.startsWith("https://docs.google.com/gview?embedded=true&url="))
        assertEquals("$url?v=1&lang=en", Uri.parse(shadow.lastLoadedUrl).getQueryParameter("url"))
        // True means the client handled the link itself by loading it in the same view.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, "https://example.org/next"))
        assertEquals("https://example.org/next", shadow.lastLoadedUrl)
        shadow.webViewClient.onPageFinished(web, url)
        assertEquals(0, shadow.reloadInvocations)
        web.loadUrl("") // the title is then empty
        shadow.webViewClient.onPageFinished(web, "")
        // Finishing with an empty title triggers exactly one reload, while the finish before it
        // triggered none.
        assertEquals(1, shadow.reloadInvocations)
    }

    @Test
    fun downloadInsideTheViewerIsHandedToAnotherApp() {
        val activity = open().get()
        // Simulates the viewer's own download button by calling the listener the screen set on the
        // WebView.
        shadowOf(activity.findViewById<WebView>(R.id.webview_paper)).downloadListener.onDownloadStart(url, "", "", "", 4)
        assertEquals(activity.getString(R.string.wait_down), getTextOfLatestToast())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
    }

    @Test
    fun downloadSavesThePaper() {
        // Holds the server so that the second tap lands while the first download is still running.
        gate = CountDownLatch(1)
        val activity = open().get()
        val progress = activity.tapToDownload()
        // A tap during a download must only toast and must not start another fetch.
        activity.icon().performClick()
        assertEquals("Downloading is in progress...", getTextOfLatestToast())
        gate.countDown()
        idleUntil { !progress.isShowing }
        assertEquals("%PDF", cached.readText())
        // The download list gains the paper name, and the paper name's key maps to its URL.
        assertEquals("Maths 2020" to url, prefs.getString("downloads") to prefs.getString("Maths 2020"))
        assertTrue(activity.icon().shows(R.drawable.downloaded))
        assertEquals("Download completed. Please check Maths inside Downloaded material section.",
            shadowOf(getLatestAlertDialog()).message)
    }

    @Test
    fun deleteRemovesTheSavedCopy() {
        val activity = open().get()
        // Seeded so the test proves the name is appended after a comma and that deletion removes
        // only that entry.
        prefs.putPreference("downloads", "Old Maths 2020,Physics")
        val progress = activity.tapToDownload()
        idleUntil { !progress.isShowing }
        assertEquals("Old Maths 2020,Physics,Maths 2020", prefs.getString("downloads"))
        activity.icon().performClick()
        assertEquals("Old Maths 2020,Physics" to "", prefs.getString("downloads") to prefs.getString("Maths 2020"))
        assertEquals(activity.getString(R.string.downloaded), getTextOfLatestToast())
        assertFalse(cached.exists())
        assertTrue(activity.icon().shows(R.raw.download))
    }

    @Test
    fun storagePermissionIsAskedForAndStartsTheDownload() {
        val activity = open().get()
        // The screen asks for storage permission on start, with request code 1.
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        // Answers the latest prompt the way Android hands the answer back to the activity.
        fun answer(result: Int) = shadowOf(activity).lastRequestedPermission.let {
            // Calls the activity's dispatch method by reflection, with the extras Android uses, so
            // the fragment gets the result as on a device; both result slots get the same answer.
            ReflectionHelpers.callInstanceMethod<Unit>(activity, "dispatchRequestPermissionsResult", from(Int::class.java, it.requestCode),
                from(Intent::class.java, Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, it.requestedPermissions)
                    .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(2) { result })))
        }
        answer(PERMISSION_DENIED)
        activity.icon().performClick()
        answer(PERMISSION_DENIED)
        // Denied at start and again after a tap, so no progress dialog may appear.
        assertEquals(null, getLatestDialog())
        activity.icon().performClick()
        // Granting after the tap starts the download without a further tap.
        answer(PERMISSION_GRANTED)
        idleUntil { cached.exists() }
        assertTrue(cached.exists())
    }

    @Test
    fun everyOtherTapShowsTheInterstitial() {
        val activity = open().get()
        // The null check before each tap proves taps one and two show nothing. Only the third
        // shows the ad, while totalHits counts all three.
        repeat(3) {
            assertEquals(null, getLatestAlertDialog())
            activity.icon().performClick()
        }
        assertEquals("Ad", shadowOf(getLatestAlertDialog()).title)
        assertEquals(3, prefs.getInteger("totalHits"))
    }

    @Test
    fun bannerIsLoaded() {
        // The stub banner shows Ad only once loadAd runs.
        assertEquals("Ad", open().get().findViewById<TextView>(R.id.adView).text)
    }

    @Test
    fun walkthroughTipShowsWhileWalk1IsBelowThree() {
        // 2 is below three, so the tip shows and the count becomes 3; after that, a new screen
        // shows no tip.
        prefs.putPreference("walk1", 2)
        var activity = open().get()
        // Advances the clock so the tip's delayed post runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val tip = activity.tip()!!
        assertEquals(activity.getString(R.string.walkthrough_down_button), (tip.getChildAt(0) as TextView).text)
        assertEquals(activity.getString(R.string.walkthrough_down_des), (tip.getChildAt(1) as TextView).text)
        assertEquals(3, prefs.getInteger("walk1"))
        // The third child is the close button.
        tip.getChildAt(2).performClick()
        assertEquals(null, activity.tip())
        activity = open().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(null, activity.tip())
    }

    @Test
    fun leavingTheScreenCancelsTheDownload() {
        gate = CountDownLatch(1)
        val screen = open()
        val progress = screen.get().tapToDownload()
        // Leaving the screen must dismiss the dialog and cancel the fetch before the server
        // answers.
        screen.pause().stop().destroy()
        assertFalse(progress.isShowing)
        gate.countDown()
        // Gives the released thread time to post its result, which the idle then runs; that result
        // must store nothing and leave no file.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", prefs.getString("downloads"))
        assertFalse(cached.exists())
    }

    @Test
    fun failedFetchStoresNothing() {
        // The renamed path is one the server answers with 404.
        val activity = open(url.replace("paper", "missing")).get()
        val progress = activity.tapToDownload()
        idleUntil { !progress.isShowing }
        // The latest alert dialog is still the progress dialog, so no completion message appeared.
        assertEquals("" to progress, prefs.getString("downloads") to getLatestAlertDialog())
        assertTrue(activity.icon().shows(R.raw.download))
    }
}
