/*
 * Stand-in for the Google Mobile Ads SDK's interstitials (see ../MobileAds.kt): a load answers by
 * the ad unit ID's form, and show reports the ad as shown, then as dismissed.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.answerLoad
import com.google.android.gms.ads.onMainThread

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        onMainThread {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        fun load(
            context: Context,
            adUnitId: String,
            request: AdRequest,
            callback: InterstitialAdLoadCallback,
        ) {
            answerLoad(adUnitId, { callback.onAdLoaded(InterstitialAd()) }, callback::onAdFailedToLoad)
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(loadedAd: InterstitialAd) {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}
