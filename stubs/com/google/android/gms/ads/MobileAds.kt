/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it lets the app's ad code
 * run without the ad service. Only the members that AdmobManager calls are here. An ad unit ID of
 * the ad-unit form (it contains '/') gets an ad; any other ID is refused. Every callback arrives on
 * the main thread, as the service's do.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        onMainThread { listener.onInitializationComplete() }
    }
}

internal fun onMainThread(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

/** Answers a load on the main thread: onLoaded for an ad unit ID with '/', else onFailed. */
internal fun answerLoad(adUnitId: String, onLoaded: () -> Unit, onFailed: (LoadAdError) -> Unit) {
    onMainThread {
        if (adUnitId.contains('/')) onLoaded() else onFailed(LoadAdError("Invalid ad unit ID '$adUnitId'."))
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/** Width and height in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        /** Keeps the given width; the height is the standard banner's 50 dp. */
        fun getLargeAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize = AdSize(width, 50)
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

/** Marks an AdView that has received an ad. */
class ResponseInfo internal constructor()

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}
