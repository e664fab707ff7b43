/*
 * Lists feature keys for two access levels; rewardedFields is premiumFields without
 * "users_view_profile".
 */
package com.telvalia.instagram.helpers

class SubscriberHelper {
    companion object {
        val premiumFields = arrayOf("users_view_profile", "users_blocked", "users_most_liked", "media_most_popular", "nearby_users")
        val rewardedFields = arrayOf("users_blocked", "users_most_liked", "media_most_popular", "nearby_users")
    }
}
