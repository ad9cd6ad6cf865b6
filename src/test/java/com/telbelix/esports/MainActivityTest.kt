/*
 * Drives a MainActivity under Robolectric with the app's default Config and checks what the user
 * sees: the start load, the asset host, loading screen, progress bar, pull to refresh, link
 * routing, error screen, banner area, lifecycle forwarding and manifest identity. Private fields
 * are read by reflection, and the WebView client's callbacks are called directly with hand-built
 * requests and errors in place of real loads. Several tests hold only while Config's defaults keep
 * the loading screen, progress bar, pull to refresh and external links on, and the custom user
 * agent and ad unit IDs blank.
 */
package com.telbelix.esports

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so onCreate has built the views
     * and begun the start load before any test body runs.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Reads private fields by name, so renaming one in MainActivity breaks these lookups at run
     * time, not at compile time.
     */
    private val webView: WebView = field("webView")
    /**
     * The client installed by configureWebView; tests call its callbacks directly.
     */
    private val client = shadowOf(webView).webViewClient
    private val loadingOverlay: ImageView = field("loadingOverlay")
    private val errorView: LinearLayout = field("errorView")

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String): T =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    /**
     * Swaps the private admobManager for a Mockito mock; calls made before the swap, such as
     * initialize in onCreate, went to the real manager and are not recorded.
     */
    private fun replaceAdmobManager(): AdmobManager = mock(AdmobManager::class.java).also { manager ->
        MainActivity::class.java.getDeclaredField("admobManager").apply { isAccessible = true }.set(activity, manager)
    }

    /**
     * A minimal GET request; PageClient reads only its URL and main-frame flag.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reports a host-lookup failure for the start URL with the given description.
     */
    private fun loadError(description: String?, mainFrame: Boolean = true) =
        client.onReceivedError(webView, request(Config.resolveStartUrl(), mainFrame), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = description
        })

    private fun finishPage() = client.onPageFinished(webView, Config.resolveStartUrl())

    /**
     * Sends press, move and release at one x through dispatchTouchEvent, which reaches the
     * pull-to-refresh touch listener.
     */
    private fun drag(fromY: Float, toY: Float) {
        val time = SystemClock.uptimeMillis()
        webView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50f, fromY, 0))
        webView.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_MOVE, 50f, toY, 0))
        webView.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, 50f, toY, 0))
    }

    /**
     * The pull threshold in pixels, from the same 100 dp as MainActivity; it stays a float while
     * the activity truncates, so drags here overshoot it by 10 px to keep clear of rounding.
     */
    private val pullDistance get() = 100 * activity.resources.displayMetrics.density

    @Test
    fun startPageLoadsWithScriptsAndStorage() {
        // Expects Config's default start page, so changing that default changes this check.
        assertEquals("https://tournament-portal.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
    }

    @Test
    fun bundledPagesAreAnsweredFromAssets() {
        val page = client.shouldInterceptRequest(webView, request("https://${Config.LOCAL_ASSETS_HOST}/index.html"))!!
        assertEquals("text/html", page.mimeType)
        assertEquals(activity.assets.open("index.html").readBytes().toList(), page.data.readBytes().toList())
        // A missing file still gets a response, with status 404, rather than null.
        val missing = client.shouldInterceptRequest(webView, request("https://${Config.LOCAL_ASSETS_HOST}/none.css"))!!
        assertEquals(404, missing.statusCode)
        // Other hosts get null and go to the network.
        assertNull(client.shouldInterceptRequest(webView, request("https://tournament-portal.example/index.html")))
    }

    @Test
    fun loadingScreenCoversPageUntilFirstPageFinishes() {
        // Visible right after setup because no page has finished yet.
        assertEquals(View.VISIBLE, loadingOverlay.visibility)
        assertEquals(R.drawable.loading_screen, shadowOf(loadingOverlay.drawable).createdFromResId)
        assertEquals(activity.getString(R.string.loading_screen_description), loadingOverlay.contentDescription)
        finishPage()
        assertEquals(View.GONE, loadingOverlay.visibility)
    }

    @Test
    fun loadingScreenGivesWayAfterMaxWait() {
        // idleFor advances the main looper's clock: one second before the limit the posted hide
        // has not run, and at the limit it has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Config.LOADING_SCREEN_MAX_WAIT_SECONDS - 1L))
        assertEquals(View.VISIBLE, loadingOverlay.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, loadingOverlay.visibility)
    }

    @Test
    fun progressBarFollowsLoadProgressInConfiguredColor() {
        val progressBar: ProgressBar = field("progressBar")
        assertEquals(ColorStateList.valueOf(Color.parseColor(Config.PROGRESS_BAR_COLOR)), progressBar.progressTintList)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(40, progressBar.progress)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun pullingDownFromPageTopReloads() {
        // From y 10 to 20 + threshold at scroll 0: a 10 px margin over the threshold.
        drag(10f, 20f + pullDistance)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun shortDragOrDragBelowPageTopDoesNotReload() {
        // Half the threshold does not reload.
        drag(10f, pullDistance / 2)
        // Once the page is scrolled, the press records NaN, so even a full-length drag does not
        // reload.
        webView.scrollTo(0, 300)
        drag(10f, 20f + pullDistance)
        assertEquals(0, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun pinchZoomFollowsConfigWithoutZoomButtons() {
        assertEquals(Config.ENABLE_PINCH_TO_ZOOM, webView.settings.builtInZoomControls)
        assertEquals(Config.ENABLE_PINCH_TO_ZOOM, webView.settings.supportZoom())
        assertFalse(webView.settings.displayZoomControls)
    }

    @Test
    fun linksToOtherHostsOpenInBrowser() {
        // Another host returns true and starts an ACTION_VIEW intent for the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://news.example/match")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://news.example/match"), intent.data)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://tournament-portal.example/teams")))
        // nextStartedActivity consumed the earlier intent, so null here shows the same-host link
        // started nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun blankCustomUserAgentKeepsDefault() {
        // A fresh WebView's user agent is the default one.
        assertEquals(WebView(activity).settings.userAgentString, webView.settings.userAgentString)
    }

    @Test
    fun mainFrameErrorShowsErrorScreenAndRetryReloads() {
        loadError("net::ERR_NAME_NOT_RESOLVED")
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals(View.GONE, loadingOverlay.visibility)
        // Children 0, 1 and 2 are title, subtitle and retry, in buildErrorView's order.
        assertEquals(activity.getString(R.string.error_title), (errorView.getChildAt(0) as TextView).text)
        assertEquals(
            activity.getString(R.string.error_subtitle_with_detail, "net::ERR_NAME_NOT_RESOLVED"),
            (errorView.getChildAt(1) as TextView).text.toString(),
        )
        val retry = errorView.getChildAt(2) as Button
        assertEquals(activity.getString(R.string.action_retry), retry.text)
        retry.performClick()
        assertEquals(View.GONE, errorView.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun errorWithoutDescriptionUsesPlainSubtitleAndSubframeErrorsAreIgnored() {
        // A subframe error leaves the error screen hidden.
        loadError("ignored", mainFrame = false)
        assertEquals(View.GONE, errorView.visibility)
        // A null description gives the plain subtitle.
        loadError(null)
        assertEquals(activity.getString(R.string.error_subtitle), (errorView.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun bannerAreaStaysHiddenWithoutAdUnitIds() {
        // A pause-resume cycle and a finished page give the real AdmobManager its chances to show
        // a banner.
        controller.pause().resume()
        finishPage()
        // Root children follow onCreate's order: page, divider, banner container.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val divider = root.getChildAt(1)
        val bannerContainer = root.getChildAt(2) as ViewGroup
        assertEquals(View.GONE, divider.visibility)
        assertEquals(View.GONE, bannerContainer.visibility)
        assertEquals(0, bannerContainer.childCount)
    }

    @Test
    fun finishedPageAsksForInterstitial() {
        val manager = replaceAdmobManager()
        finishPage()
        verify(manager).maybeShowInterstitial()
    }

    @Test
    fun lifecycleReachesAdsAndWebView() {
        val manager = replaceAdmobManager()
        controller.pause()
        verify(manager).onPause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        verify(manager).onResume()
        assertTrue(shadowOf(webView).wasOnResumeCalled())
        // The chain follows lifecycle order, with pause and stop before destroy.
        controller.pause().stop().destroy()
        verify(manager).onDestroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun appIdentityComesFromResources() {
        // Label, icon, theme and backup rules are read from the application's manifest entry.
        val info = activity.applicationInfo
        assertEquals(activity.getString(R.string.app_name), info.loadLabel(activity.packageManager).toString())
        assertEquals(R.mipmap.ic_launcher, info.icon)
        assertEquals(R.style.Theme_MVPESPORTS, info.theme)
        assertEquals(R.xml.backup_rules, info.fullBackupContent)
        assertTrue(activity.getDrawable(R.mipmap.ic_launcher) is AdaptiveIconDrawable)
        assertTrue(activity.getDrawable(R.mipmap.ic_launcher_round) is AdaptiveIconDrawable)
        // The theme gives the activity no action bar.
        assertNull(activity.actionBar)
    }
}
