/*
 * The app's start: a WebView on Config's start page, with the loading screen, progress bar,
 * pull-to-refresh, error screen and ads that Config switches on. R has no layouts or ids, so the
 * views are built here in code. Lifecycle events are handed on to the WebView and AdmobManager.
 */
package com.telbelix.esports

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.IOException
import java.net.URLConnection

/**
 * Views are built in onCreate and held in lateinit fields, so nothing here may touch them before
 * onCreate has run.
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var loadingOverlay: ImageView
    private lateinit var errorView: LinearLayout
    private lateinit var errorSubtitle: TextView
    private lateinit var admobManager: AdmobManager
    /**
     * Bound to the main looper, so the delayed hide runs on the UI thread, where views may be
     * changed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared by the max-wait timer and onPageFinished; whichever runs first hides the overlay, and
     * a later run only sets GONE again.
     */
    private val hideLoadingScreen = Runnable { loadingOverlay.visibility = View.GONE }
    /**
     * Resolved once when the activity object is built, before onCreate; PageClient takes its host
     * from the same value.
     */
    private val startUrl = Config.resolveStartUrl()
    /** Where a pull-to-refresh drag began; NaN when it began below the page's top. */
    private var dragStartY = Float.NaN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        // Runs before progressBar is assigned; its chrome client reads progressBar only in
        // callbacks, and those follow loadUrl at the end of onCreate.
        configureWebView()
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            progressTintList = ColorStateList.valueOf(Color.parseColor(Config.PROGRESS_BAR_COLOR))
            visibility = View.GONE
        }
        loadingOverlay = ImageView(this).apply {
            setImageResource(R.drawable.loading_screen)
            contentDescription = getString(R.string.loading_screen_description)
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = if (Config.ENABLE_LOADING_SCREEN) View.VISIBLE else View.GONE
        }
        errorView = buildErrorView()
        // FrameLayout draws later children on top: the error view covers the loading image, which
        // covers the 4 dp progress bar and the WebView.
        val page = FrameLayout(this).apply {
            addView(webView)
            addView(progressBar, FrameLayout.LayoutParams(MATCH_PARENT, dp(4), Gravity.TOP))
            addView(loadingOverlay)
            addView(errorView)
        }
        val bannerDivider = View(this).apply { setBackgroundColor(Color.LTGRAY) }
        val bannerContainer = FrameLayout(this)
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Height 0 with weight 1 gives the page all the height that the divider and banner
                // container leave.
                addView(page, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                addView(bannerDivider, LinearLayout.LayoutParams(MATCH_PARENT, dp(1)))
                addView(bannerContainer, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            },
        )

        if (Config.ENABLE_LOADING_SCREEN) {
            // Multiplying by 1000L does the seconds-to-milliseconds step in Long, so a large
            // setting cannot overflow Int; for example, 3 becomes 3000 ms.
            handler.postDelayed(hideLoadingScreen, Config.LOADING_SCREEN_MAX_WAIT_SECONDS * 1000L)
        }
        // Created and initialized before the first loadUrl, so onPageFinished always finds it; it
        // gets the banner container and divider to fill or hide.
        admobManager = AdmobManager(this, bannerContainer, bannerDivider)
        admobManager.initialize()
        webView.loadUrl(startUrl)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        admobManager.onResume()
    }

    override fun onPause() {
        admobManager.onPause()
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Drops the pending max-wait hide so it cannot run against a destroyed activity's views.
        handler.removeCallbacks(hideLoadingScreen)
        admobManager.onDestroy()
        webView.destroy()
        super.onDestroy()
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportZoom(Config.ENABLE_PINCH_TO_ZOOM)
            builtInZoomControls = Config.ENABLE_PINCH_TO_ZOOM
            displayZoomControls = false
            // A blank setting leaves the WebView's own user agent in place.
            if (Config.CUSTOM_USER_AGENT.isNotBlank()) userAgentString = Config.CUSTOM_USER_AGENT
        }
        webView.webViewClient = PageClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (!Config.ENABLE_PROGRESS_BAR) return
                progressBar.progress = newProgress
                // Hidden once loading reaches 100; for example, 40 shows the bar filled to 40.
                progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        if (Config.ENABLE_PULL_TO_REFRESH) webView.setOnTouchListener(::onWebViewTouch)
    }

    /** Pull to refresh: a drag that starts at the page's top and ends far enough below reloads. */
    private fun onWebViewTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Only a press made while the page is scrolled to the top arms the pull; NaN makes the
            // subtraction on ACTION_UP NaN, and a comparison with NaN is false, so no reload
            // follows.
            MotionEvent.ACTION_DOWN -> dragStartY = if (webView.scrollY == 0) event.y else Float.NaN
            MotionEvent.ACTION_UP ->
                if (event.y - dragStartY >= dp(PULL_TO_REFRESH_DISTANCE_DP)) webView.reload()
        }
        // The WebView still gets every touch, so scrolling and taps work as usual.
        return false
    }

    /**
     * Title, subtitle and retry button are added in this fixed order, which tests reach by index;
     * errorSubtitle is assigned here, so this must run before any page error arrives.
     */
    private fun buildErrorView() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        visibility = View.GONE
        addView(TextView(context).apply { setText(R.string.error_title); textSize = 20f })
        errorSubtitle = TextView(context)
        addView(errorSubtitle)
        addView(
            Button(context).apply {
                setText(R.string.action_retry)
                setOnClickListener {
                    errorView.visibility = View.GONE
                    webView.reload()
                }
            },
        )
    }

    /**
     * Converts dp to pixels and truncates; for example, 4 dp at density 2.75 gives 11 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private inner class PageClient : WebViewClient() {
        // Parsed once from startUrl; null when the start URL has no host.
        private val startHost = Uri.parse(startUrl).host

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            // The host match ignores case but is otherwise exact, so a subdomain of the start host
            // counts as another host; returning false lets the WebView load the link itself.
            if (!Config.OPEN_EXTERNAL_LINKS_IN_BROWSER || url.host.equals(startHost, ignoreCase = true)) {
                return false
            }
            // Returning true after handing the link to another activity stops the WebView from
            // loading it.
            startActivity(Intent(Intent.ACTION_VIEW, url))
            return true
        }

        /** Answers requests to the bundled-pages host from the assets, at the same path. */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url
            // Returning null lets the WebView fetch every other host over the network as usual.
            if (!url.host.equals(Config.LOCAL_ASSETS_HOST, ignoreCase = true)) return null
            // Asset paths have no leading slash, so the URL path's is trimmed; a null path becomes
            // empty.
            val path = url.path.orEmpty().trimStart('/')
            return try {
                // The MIME type is guessed from the file name's extension and is null when the
                // extension is unknown.
                WebResourceResponse(URLConnection.guessContentTypeFromName(path), null, assets.open(path))
            } catch (ex: IOException) {
                // A missing asset gets a 404 response instead of a network attempt to the
                // bundled-pages host.
                WebResourceResponse(null, null, 404, "Not Found", null, null)
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            hideLoadingScreen.run()
            // Runs for every finished page, reloads included; AdmobManager decides whether an
            // interstitial is shown.
            admobManager.maybeShowInterstitial()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failures of images, scripts or frames inside a page leave that page on screen.
            if (!request.isForMainFrame) return
            // A null description becomes empty and so selects the subtitle without detail.
            val detail = error.description?.toString().orEmpty()
            errorSubtitle.text =
                if (detail.isBlank()) getString(R.string.error_subtitle)
                else getString(R.string.error_subtitle_with_detail, detail)
            // Hides the loading overlay so it stays out of the way once the error screen is shown.
            loadingOverlay.visibility = View.GONE
            errorView.visibility = View.VISIBLE
        }
    }

    private companion object {
        /**
         * Distance in dp that a pull must cover; dp() turns it into pixels on each check.
         */
        private const val PULL_TO_REFRESH_DISTANCE_DP = 100
    }
}
