package com.telvalia.instagram.instagram.helpers

class InstaUrlHelper {
    companion object {
        /**
         * Ends with a slash so relative endpoint paths can be appended directly. The system
         * property insta.api.url, read once, sets another base.
         */
        val API_URL: String = System.getProperty("insta.api.url", "https://i.instagram.com/api/v1/")
    }
}
