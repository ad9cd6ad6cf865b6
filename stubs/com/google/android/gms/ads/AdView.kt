/*
 * Stand-in for the Google Mobile Ads SDK's banner view (see MobileAds.kt): a plain grey view of
 * its AdSize that "receives an ad" when its ad unit ID has the ad-unit form.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String = ""
    var adListener: AdListener = AdListener()
    var responseInfo: ResponseInfo? = null
        private set
    private var adSize = AdSize(320, 50)
    private var destroyed = false

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    fun setAdSize(size: AdSize) {
        adSize = size
        requestLayout()
    }

    fun loadAd(request: AdRequest) {
        answerLoad(
            adUnitId,
            onLoaded = {
                if (!destroyed) {
                    responseInfo = ResponseInfo()
                    adListener.onAdLoaded()
                }
            },
            onFailed = { if (!destroyed) adListener.onAdFailedToLoad(it) },
        )
    }

    /** Nothing refreshes in the stand-in, so pausing and resuming change nothing. */
    fun pause() {}

    fun resume() {}

    fun destroy() {
        destroyed = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((adSize.width * density).toInt(), widthMeasureSpec),
            resolveSize((adSize.height * density).toInt(), heightMeasureSpec),
        )
    }
}
