// Stand-in for Firebase Remote Config settings (not served here): holds what the builder is given.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(
    val isDeveloperModeEnabled: Boolean,
    val minimumFetchIntervalInSeconds: Long
) {
    override fun toString() =
        "developerMode=$isDeveloperModeEnabled, minimumFetchInterval=${minimumFetchIntervalInSeconds}s"

    class Builder {
        private var developerMode = false
        private var minimumFetchInterval = 12 * 60 * 60L

        fun setDeveloperModeEnabled(enabled: Boolean) = apply { developerMode = enabled }

        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { minimumFetchInterval = seconds }

        fun build() = FirebaseRemoteConfigSettings(developerMode, minimumFetchInterval)
    }
}
