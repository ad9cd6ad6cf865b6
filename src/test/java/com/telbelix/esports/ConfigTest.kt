/*
 * Checks Config's pure helpers, mostly with explicit arguments so results do not hang on the app's
 * configured values: start-URL resolution for both app modes, the switching of ad types by their
 * ad unit IDs, and the interstitial interval in milliseconds.
 */
package com.telbelix.esports

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigTest {
    @Test
    fun liveWebsiteUrlKeepsSchemeAddsHttpsAndFallsBackToBlank() {
        // Input is trimmed, an existing scheme is kept in any letter case, a bare host gets https,
        // and a blank URL falls back to about:blank.
        assertEquals("http://a.example/x", Config.resolveStartUrl(AppMode.LIVE_WEBSITE, " http://a.example/x "))
        assertEquals("HTTPS://a.example", Config.resolveStartUrl(AppMode.LIVE_WEBSITE, "HTTPS://a.example"))
        assertEquals("https://a.example/", Config.resolveStartUrl(AppMode.LIVE_WEBSITE, "a.example/"))
        assertEquals("about:blank", Config.resolveStartUrl(AppMode.LIVE_WEBSITE, "   "))
    }

    @Test
    fun localAssetsUrlUsesVirtualHostAndEntryFile() {
        val base = "https://${Config.LOCAL_ASSETS_HOST}/"
        assertEquals(base + "site/home.html", Config.resolveStartUrl(AppMode.LOCAL_ASSETS, localEntryFile = " /site/home.html"))
        // A lone slash trims to nothing and falls back to index.html.
        assertEquals(base + "index.html", Config.resolveStartUrl(AppMode.LOCAL_ASSETS, localEntryFile = "/"))
    }

    @Test
    fun blankAdUnitIdsSwitchTheirAdTypeOff() {
        assertFalse(Config.isBannerEnabled(" "))
        assertTrue(Config.isInterstitialEnabled("ca-app-pub-1/2"))
        assertFalse(Config.isAdsEnabled("", " "))
        assertTrue(Config.isAdsEnabled("", "ca-app-pub-1/2"))
        assertTrue(Config.isAdsEnabled("ca-app-pub-1/2", ""))
        // With its default arguments, no ad type is on.
        assertFalse(Config.isAdsEnabled())
    }

    @Test
    fun interstitialIntervalIsNeverNegativeAndDoesNotOverflow() {
        assertEquals(0L, Config.interstitialIntervalMillis(-5))
        assertEquals(60_000L, Config.interstitialIntervalMillis())
        // Int.MAX_VALUE seconds must give 2,147,483,647,000 ms, which only Long arithmetic
        // reaches.
        assertEquals(Int.MAX_VALUE * 1000L, Config.interstitialIntervalMillis(Int.MAX_VALUE))
    }
}
