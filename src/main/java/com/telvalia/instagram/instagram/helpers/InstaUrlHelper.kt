package com.telvalia.instagram.instagram.helpers

class InstaUrlHelper {
    companion object {
        /**
         * Ends with a slash so relative endpoint paths can be appended directly.
         */
        val API_URL = "https://i.instagram.com/api/v1/"
    }
}
