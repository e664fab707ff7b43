package com.telvalia.instagram.helpers

class UrlHelper {

    companion object{


        /**
         * Every backend endpoint below is this prefix plus a path, so the trailing slash must
         * stay. The system property backend.url, read once, sets another base.
         */
        val API_URL: String = System.getProperty("backend.url", "https://backend.example/service/api/users/")
        val USER_UPSERT_URL=API_URL+"upsert"
        val MEDIA_LIST_UPDATE_URL=API_URL+"list/media/upsert"
        val MEDIA_LIKE_UPDATE_URL=API_URL+"list/media/like/upsert"

        val FOLLOWER_LIST_UPDATE_URL=API_URL+"list/follower/upsert"
        val FOLLOWING_LIST_UPDATE_URL=API_URL+"list/following/upsert"
        val BASIC_ANALYTICS_URL=API_URL+"analytics/basic"
        val BASIC_CHARTS_URL=API_URL+"charts/basic"

        val ADD_BLOCKER_LIST_URL=API_URL+"list/blocker"

        val FOLLOWER_ANALYTICS_URL=API_URL+"analytics/followers2"
        val UPDATE_PUSH_TOKEN_URL=API_URL+"push"
        val UPDATE_SUBSCRIPTION_URL=API_URL+"transaction"

        val PRIVACY_POLICY_URL="https://backend.example/service/privacy_policy.html"
        val TERMS_OF_USE_URL="https://backend.example/service/termsofuse.html"

        /**
         * Instagram endpoints are built the same way; each path keeps its own trailing slash, as
         * in "accounts/login/ajax/". The system property insta.url, read once, sets another base.
         */
        val INSTA_URL: String = System.getProperty("insta.url", "https://www.instagram.com/")
        val INSTA_LOGIN_PAGE_URL=INSTA_URL+"accounts/login/"
        val INSTA_LOGIN_AJAX_URL=INSTA_URL+"accounts/login/ajax/"
        val INSTA_LOGIN_TWO_FACTOR_URL=INSTA_URL+"accounts/login/ajax/two_factor/"
        val INSTA_QUERY_URL=INSTA_URL+"graphql/query/"
        val INSTA_FRIENDSHIP_URL=INSTA_URL+"web/friendships/"
        val INSTA_SEARCH_URL=INSTA_URL+"web/search/topsearch/"

    }
}
