/*
 * Stand-in for the Google Mobile Ads SDK (see ../MobileAds.kt): told once the SDK is ready.
 */
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}
