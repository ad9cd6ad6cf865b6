/*
 * Holds compile-time app settings and the helpers that turn them into usable values.
 * resolveStartUrl builds the first page URL from the mode, the site address and the asset entry
 * file. The ad helpers treat a blank ad unit ID as that ad type switched off, and AdmobManager
 * passes its trimmed IDs and reads the interstitial spacing through them. Every helper takes its
 * setting as a defaulted parameter, so it can be called with other values without changing the
 * constants.
 */
package com.telbelix.esports

/**
 * App behaviour settings.
 *
 * WEBSITE MODE (default): set [APP_MODE] = [AppMode.LIVE_WEBSITE] and [WEBSITE_URL].
 *
 * LOCAL ASSET MODE (optional): set [APP_MODE] = [AppMode.LOCAL_ASSETS] and put
 * your site in the app assets. See [LOCAL_ENTRY_FILE].
 */
object Config {
    // ---------------------------------------------------------------------
    // Core
    // ---------------------------------------------------------------------

    val APP_MODE: AppMode = AppMode.LIVE_WEBSITE

    /**
     * Live site URL. Used only when [APP_MODE] is [AppMode.LIVE_WEBSITE].
     * Without a scheme, https:// is prepended.
     */
    const val WEBSITE_URL: String = "https://tournament-portal.example/"

    /**
     * Entry file inside the assets (or a subfolder), e.g. "index.html".
     * Used only when [APP_MODE] is [AppMode.LOCAL_ASSETS]. Bundled files are served
     * from the virtual host [LOCAL_ASSETS_HOST].
     */
    const val LOCAL_ENTRY_FILE: String = "index.html"

    // ---------------------------------------------------------------------
    // Loading & progress
    // ---------------------------------------------------------------------

    val ENABLE_LOADING_SCREEN: Boolean = true
    val LOADING_SCREEN_MAX_WAIT_SECONDS: Int = 15
    val ENABLE_PROGRESS_BAR: Boolean = true
    val PROGRESS_BAR_COLOR: String = "#1A73E8"
    val ENABLE_PULL_TO_REFRESH: Boolean = true
    val ENABLE_PINCH_TO_ZOOM: Boolean = false

    // ---------------------------------------------------------------------
    // Navigation
    // ---------------------------------------------------------------------

    val OPEN_EXTERNAL_LINKS_IN_BROWSER: Boolean = true
    /** Optional. Leave empty for default WebView user-agent. */
    val CUSTOM_USER_AGENT: String = ""

    // ---------------------------------------------------------------------
    // AdMob — leave all EMPTY to disable ads.
    //
    // The fields below expect Ad Unit IDs (ca-app-pub-.../NNNN), not
    // App IDs (ca-app-pub-...~...).
    // ---------------------------------------------------------------------

    /**
     * AdMob APP ID (~). Not used here.
     * Example: ca-app-pub-XXXXXXXXXXXXXXXX~YYYYYYYYYY
     */
    const val ADMOB_APP_ID: String = ""

    /** Banner Ad Unit ID (/). Empty = banner off. */
    const val ADMOB_BANNER_AD_UNIT_ID: String = ""

    /** Interstitial Ad Unit ID (/). Empty = interstitial off. */
    const val ADMOB_INTERSTITIAL_AD_UNIT_ID: String = ""

    /** Minimum seconds between interstitials. */
    const val INTERSTITIAL_INTERVAL_SECONDS: Int = 60

    // ---------------------------------------------------------------------
    // Derived values
    // ---------------------------------------------------------------------

    internal const val LOCAL_ASSETS_HOST: String = "appassets.androidplatform.net"

    internal fun resolveStartUrl(
        mode: AppMode = APP_MODE,
        websiteUrl: String = WEBSITE_URL,
        localEntryFile: String = LOCAL_ENTRY_FILE,
    ): String =
        when (mode) {
            AppMode.LIVE_WEBSITE -> {
                val trimmed = websiteUrl.trim()
                when {
                    trimmed.isEmpty() -> "about:blank"
                    trimmed.startsWith("http://", ignoreCase = true) ||
                        trimmed.startsWith("https://", ignoreCase = true) -> trimmed
                    else -> "https://$trimmed"
                }
            }

            AppMode.LOCAL_ASSETS -> {
                val entry = localEntryFile.trim().trimStart('/').ifEmpty { "index.html" }
                "https://$LOCAL_ASSETS_HOST/$entry"
            }
        }

    /**
     * isNotBlank makes a whitespace-only ID count as disabled.
     */
    internal fun isBannerEnabled(
        bannerAdUnitId: String = ADMOB_BANNER_AD_UNIT_ID,
    ): Boolean = bannerAdUnitId.isNotBlank()

    internal fun isInterstitialEnabled(
        interstitialAdUnitId: String = ADMOB_INTERSTITIAL_AD_UNIT_ID,
    ): Boolean = interstitialAdUnitId.isNotBlank()

    /**
     * True when at least one ad type is on; AdmobManager skips SDK startup when this is false.
     */
    internal fun isAdsEnabled(
        bannerAdUnitId: String = ADMOB_BANNER_AD_UNIT_ID,
        interstitialAdUnitId: String = ADMOB_INTERSTITIAL_AD_UNIT_ID,
    ): Boolean =
        isBannerEnabled(bannerAdUnitId) || isInterstitialEnabled(interstitialAdUnitId)

    /**
     * Negative seconds become 0, meaning no spacing, and 60 gives 60000. Multiplying by a Long
     * keeps large values from overflowing Int.
     */
    internal fun interstitialIntervalMillis(
        intervalSeconds: Int = INTERSTITIAL_INTERVAL_SECONDS,
    ): Long = intervalSeconds.coerceAtLeast(0) * 1000L
}
