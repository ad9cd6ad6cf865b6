/*
 * Selects whether Config.resolveStartUrl builds a live-site URL or a bundled-asset URL.
 */
package com.telbelix.esports

enum class AppMode {
    LIVE_WEBSITE,
    LOCAL_ASSETS,
}
