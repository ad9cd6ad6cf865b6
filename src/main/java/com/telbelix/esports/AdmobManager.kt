/*
 * Shows AdMob ads for one activity: an adaptive banner inside the given container, with its
 * divider shown or hidden alongside it, and interstitials spaced out by time. initialize checks
 * the configured ad unit IDs, starts the Mobile Ads SDK once on a background thread and, when it
 * is ready, loads the banner and the first interstitial on the UI thread. The hosting activity
 * must forward onResume, onPause and onDestroy. maybeShowInterstitial and retryBannerIfNeeded read
 * the shared flags and elapsed-time stamps to decide whether to show, reload or wait.
 */
package com.telbelix.esports

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * bannerContainer receives the AdView, and bannerDivider is switched by setBannerVisible together
 * with it, so the two are never shown apart.
 */
internal class AdmobManager(
    private val activity: Activity,
    private val bannerContainer: FrameLayout,
    private val bannerDivider: View,
) {
    private var adView: AdView? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * These three flags are read and written from the background initialization thread, SDK
     * callbacks and the UI thread, hence volatile.
     */
    @Volatile
    private var isSdkInitialized = false
    @Volatile
    private var isSdkInitializing = false
    @Volatile
    private var isDestroyed = false
    /**
     * Starts true so an interstitial can show before the first pause/resume pair;
     * maybeShowInterstitial refuses while it is false.
     */
    private var isActivityResumed = true
    private var isLoadingInterstitial = false
    private var isShowingInterstitial = false
    /**
     * Set to construction time, so the first interstitial waits a full interval: with the default
     * 60 seconds, none appears before the manager is a minute old. Afterwards it is refreshed each
     * time an ad actually shows.
     */
    private var lastInterstitialShownElapsedMs = SystemClock.elapsedRealtime()
    /**
     * Both retry stamps start at zero so the first retry is not held back by its cooldown.
     */
    private var lastBannerRetryElapsedMs = 0L
    private var lastInterstitialRetryElapsedMs = 0L

    fun initialize() {
        // IDs are trimmed so surrounding whitespace neither enables ads nor reaches the SDK.
        val bannerAdUnitId = Config.ADMOB_BANNER_AD_UNIT_ID.trim()
        val interstitialAdUnitId = Config.ADMOB_INTERSTITIAL_AD_UNIT_ID.trim()

        // With neither ID set, the SDK is never initialized and the banner area stays hidden.
        if (!Config.isAdsEnabled(bannerAdUnitId, interstitialAdUnitId)) {
            setBannerVisible(false)
            return
        }

        if (bannerAdUnitId.isEmpty()) {
            setBannerVisible(false)
        } else {
            warnIfAppIdInsteadOfAdUnitId("Banner", bannerAdUnitId)
        }
        if (interstitialAdUnitId.isNotEmpty()) {
            warnIfAppIdInsteadOfAdUnitId("Interstitial", interstitialAdUnitId)
        }

        // Each ad type loads only if its own ID is present; a banner ID with an empty interstitial
        // ID loads just the banner.
        ensureSdkInitialized {
            if (bannerAdUnitId.isNotEmpty()) {
                loadBanner(bannerAdUnitId)
            }
            if (interstitialAdUnitId.isNotEmpty()) {
                loadInterstitial(interstitialAdUnitId)
            }
        }
    }

    fun maybeShowInterstitial() {
        val interstitialAdUnitId = Config.ADMOB_INTERSTITIAL_AD_UNIT_ID.trim()
        if (!Config.isInterstitialEnabled(interstitialAdUnitId)) return

        // Each guard turns the call into a no-op, so showing is skipped while paused, during
        // another interstitial, after destroy or before the SDK is ready.
        if (isDestroyed || !isSdkInitialized || !isActivityResumed || isShowingInterstitial) return
        if (activity.isFinishing || activity.isDestroyed) return

        val pendingAd = interstitialAd
        // No ad ready: a new load starts only if none is in flight and 15 seconds have passed
        // since the last attempt, then the call returns without showing.
        if (pendingAd == null) {
            val now = SystemClock.elapsedRealtime()
            if (
                !isLoadingInterstitial &&
                now - lastInterstitialRetryElapsedMs >= INTERSTITIAL_RETRY_COOLDOWN_MS
            ) {
                loadInterstitial(interstitialAdUnitId)
            }
            return
        }

        val now = SystemClock.elapsedRealtime()
        val intervalMs = Config.interstitialIntervalMillis()
        // The interval counts from the last actual show: with 60 s, an ad shown at t=100 s blocks
        // until t=160 s, and a ready ad is kept for a later call.
        if (now - lastInterstitialShownElapsedMs < intervalMs) return

        try {
            // On success, the full-screen callback set in loadInterstitial clears interstitialAd
            // and records the show; here only a thrown exception is handled, by dropping the ad
            // and requesting a replacement.
            pendingAd.show(activity)
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to show interstitial ad safely.", ex)
            interstitialAd = null
            isShowingInterstitial = false
            loadInterstitial(interstitialAdUnitId)
        }
    }

    /** Banner retry fallback (only retries while no ad has been received). */
    fun retryBannerIfNeeded() {
        val bannerAdUnitId = Config.ADMOB_BANNER_AD_UNIT_ID.trim()
        if (
            isDestroyed ||
            !Config.isBannerEnabled(bannerAdUnitId) ||
            !isSdkInitialized
        ) return

        val current = adView ?: return
        if (current.responseInfo != null) return

        val now = SystemClock.elapsedRealtime()
        // With the 30-second cooldown, after a retry at t=0 calls at t=10 s and t=25 s do nothing,
        // and one at t=30 s retries.
        if (now - lastBannerRetryElapsedMs < BANNER_RETRY_COOLDOWN_MS) return
        lastBannerRetryElapsedMs = now

        // The container is made visible again before reloading because onAdFailedToLoad may have
        // hidden it.
        setBannerVisible(true)
        current.loadAd(AdRequest.Builder().build())
    }

    fun onResume() {
        isActivityResumed = true
        adView?.resume()
        // Resuming also triggers the banner retry, subject to its cooldown.
        retryBannerIfNeeded()
    }

    fun onPause() {
        isActivityResumed = false
        adView?.pause()
    }

    fun onDestroy() {
        // Set first so that queued posts and late SDK callbacks return early.
        isDestroyed = true
        interstitialAd = null
        // The view is detached from its parent before destroy so the container no longer holds a
        // destroyed AdView.
        adView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
        adView = null
    }

    /**
     * A call while initialization is running returns without keeping its onReady, so only the
     * first caller's callback runs; calls after completion run onReady at once on the caller's
     * thread.
     */
    private fun ensureSdkInitialized(onReady: () -> Unit) {
        if (isSdkInitialized) {
            onReady()
            return
        }
        if (isSdkInitializing) return

        isSdkInitializing = true
        val appContext = activity.applicationContext

        // MobileAds.initialize runs on a new thread so the UI thread is not blocked; completion
        // hops back to the UI thread and runs onReady only while the activity is still alive.
        Thread {
            try {
                MobileAds.initialize(appContext) {
                    isSdkInitialized = true
                    isSdkInitializing = false
                    activity.runOnUiThread {
                        if (!isDestroyed && !activity.isFinishing && !activity.isDestroyed) {
                            onReady()
                        }
                    }
                }
            } catch (ex: Exception) {
                // Clearing the flag lets a later call try initialization again.
                isSdkInitializing = false
                Log.e(TAG, "AdMob SDK initialization skipped after error.", ex)
            }
        }.start()
    }

    private fun loadBanner(adUnitId: String) {
        // At most one AdView exists; adView is checked again inside the post because several
        // loadBanner calls could be queued before the first one assigns it.
        if (isDestroyed || adView != null) return
        setBannerVisible(true)

        // Posting defers creation to the UI queue, so a container width that has been measured by
        // then can feed the adaptive size.
        bannerContainer.post {
            if (isDestroyed || activity.isFinishing || activity.isDestroyed || adView != null) return@post
            try {
                val adSize = resolveAdaptiveBannerSize()
                val view = AdView(activity).apply {
                    this.adUnitId = adUnitId
                    setAdSize(adSize)
                    adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            if (!isDestroyed) setBannerVisible(true)
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            Log.w(TAG, "Banner failed to load: ${error.message}")
                            // Hidden only while the AdView has no responseInfo;
                            // retryBannerIfNeeded can show it again.
                            if (!isDestroyed && adView?.responseInfo == null) {
                                setBannerVisible(false)
                            }
                        }
                    }
                }
                // Any earlier child is removed so the container holds only this AdView.
                bannerContainer.removeAllViews()
                bannerContainer.addView(
                    view,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER,
                    ),
                )
                // adView is assigned before loadAd so the listener callbacks and the retry path
                // can see it.
                adView = view
                view.loadAd(AdRequest.Builder().build())
            } catch (ex: Exception) {
                Log.e(TAG, "Banner setup failed safely without crashing.", ex)
                setBannerVisible(false)
            }
        }
    }

    private fun resolveAdaptiveBannerSize(): AdSize {
        val displayMetrics = activity.resources.displayMetrics
        // Falls back to screen width when the container has no width yet; e.g. 1080 px at density
        // 2.625 gives 411 dp, while 600 px at density 2.0 gives 300 dp, raised to the 320 dp
        // floor.
        val widthPixels = bannerContainer.width.takeIf { it > 0 } ?: displayMetrics.widthPixels
        val widthDp = (widthPixels / displayMetrics.density).toInt().coerceAtLeast(320)
        return AdSize.getLargeAnchoredAdaptiveBannerAdSize(activity, widthDp)
    }

    private fun loadInterstitial(adUnitId: String) {
        // Skips when a load is in flight or an unshown ad is held, so at most one interstitial is
        // cached.
        if (isDestroyed || isLoadingInterstitial || interstitialAd != null) return
        isLoadingInterstitial = true
        // Stamped when each attempt starts; maybeShowInterstitial measures its 15-second retry gap
        // from this.
        lastInterstitialRetryElapsedMs = SystemClock.elapsedRealtime()

        try {
            InterstitialAd.load(
                activity.applicationContext,
                adUnitId,
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(loadedAd: InterstitialAd) {
                        isLoadingInterstitial = false
                        // A load that finishes after onDestroy is dropped without being cached.
                        if (isDestroyed) return

                        loadedAd.fullScreenContentCallback =
                            object : FullScreenContentCallback() {
                                override fun onAdShowedFullScreenContent() {
                                    isShowingInterstitial = true
                                    lastInterstitialShownElapsedMs = SystemClock.elapsedRealtime()
                                    // The cached ad is cleared once it shows so it cannot be shown
                                    // twice; dismissal then loads the next one.
                                    interstitialAd = null
                                }

                                override fun onAdDismissedFullScreenContent() {
                                    isShowingInterstitial = false
                                    loadInterstitial(adUnitId)
                                }

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    Log.w(TAG, "Interstitial failed to show: ${adError.message}")
                                    isShowingInterstitial = false
                                    interstitialAd = null
                                    loadInterstitial(adUnitId)
                                }
                            }
                        interstitialAd = loadedAd
                    }

                    // Nothing retries from here; the next maybeShowInterstitial call retries once
                    // the cooldown has passed.
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        Log.w(TAG, "Interstitial failed to load: ${error.message}")
                        isLoadingInterstitial = false
                        interstitialAd = null
                    }
                },
            )
        } catch (ex: Exception) {
            Log.e(TAG, "Interstitial request failed safely without crashing.", ex)
            isLoadingInterstitial = false
            interstitialAd = null
        }
    }

    private fun setBannerVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden banner and divider take no layout space.
        val visibility = if (visible) View.VISIBLE else View.GONE
        bannerContainer.visibility = visibility
        bannerDivider.visibility = visibility
    }

    private fun warnIfAppIdInsteadOfAdUnitId(label: String, id: String) {
        // Following the Config comments, App IDs contain '~' and ad unit IDs contain '/'; e.g.
        // 'ca-app-pub-X~Y' warns while 'ca-app-pub-X/Y' does not. It only logs and never stops
        // loading.
        if (id.contains('~') && !id.contains('/')) {
            Log.w(
                TAG,
                "$label ID '$id' looks like an AdMob App ID (~) instead of an Ad Unit ID (/).",
            )
        }
    }

    private companion object {
        private const val TAG = "AdmobManager"
        /**
         * The banner retry waits 30 s; the interstitial load retry waits 15 s.
         */
        private const val BANNER_RETRY_COOLDOWN_MS = 30_000L
        private const val INTERSTITIAL_RETRY_COOLDOWN_MS = 15_000L
    }
}
