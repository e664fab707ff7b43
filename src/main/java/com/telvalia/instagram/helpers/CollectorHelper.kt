/*
 * Fetches the saved user's following list, follower list and profile through web requests and
 * sends each result to the server with ServerHelper.updateDb, returning whether that succeeded.
 * UserHelper.userInfo must already be set: the list uploads use its id as a restriction, and the
 * profile fetch needs its username. Errors thrown inside each try become false. getBasicAnalytics
 * returns its request's own result.
 */
package com.telvalia.instagram.helpers

import android.content.Context
import android.util.Log
import com.telvalia.instagram.getId
import com.telvalia.instagram.instagram.webrequests.InstagramWebGetFollowerArrayRequest
import com.telvalia.instagram.instagram.webrequests.InstagramWebGetFollowingArrayRequest
import com.telvalia.instagram.instagram.webrequests.InstagramWebGetProfileObjectRequest
import com.telvalia.instagram.instalyzer.requests.InstalyzerGetAnalyticsRequest
import com.telvalia.instagram.workers.GetFollowerWorker
import com.telvalia.instagram.workers.GetMyProfileWorker
import org.json.JSONObject

class CollectorHelper {
    companion object {
        fun getFollowingInfo(context: Context): Boolean {
            var status = false
            try {
                Log.i("CollectorHelper", "Alternatif yöntem kullanılıyor")
                // Fetches every page starting from an empty cursor; a null result skips the upload
                // and leaves the result false.
                val followingResult = InstagramWebGetFollowingArrayRequest(context = context)
                    .execute(isGlobal = true, isAll = true, _after = "")
                if (followingResult != null) {
                    // Rows are restricted to the saved user's id. A null userInfo throws here
                    // and is caught below.
                    status = ServerHelper.updateDb(url = UrlHelper.FOLLOWING_LIST_UPDATE_URL, data = followingResult.toString(), restrictionList = listOf("id" to UserHelper.userInfo!!.getId()))
                }
            }catch (e:Throwable){
                status = false
                e.printStackTrace()
            }
            return status
        }

        fun getFollowerInfo(context: Context): Boolean {
            var status = false
            try {
                Log.i(GetFollowerWorker.TAG, "Alternatif yöntem kullanılıyor")
                val followerResult = InstagramWebGetFollowerArrayRequest(context = context)
                    .execute(isGlobal = true, isAll = true, _after = "")
                if (followerResult != null) {
                    // Same flow as getFollowingInfo, but sent to the follower endpoint; a null
                    // userInfo throws here and is caught, giving false.
                    status = ServerHelper.updateDb(url = UrlHelper.FOLLOWER_LIST_UPDATE_URL, data = followerResult.toString(), restrictionList = listOf("id" to UserHelper.userInfo!!.getId()))
                }
            } catch (e:Throwable){
                status = false
                e.printStackTrace()
            }
            return status
        }

        fun getUserInfo(context: Context): Boolean {
            // Returns false without any request when userInfo is null. This line sits outside the
            // try, so any exception it throws reaches the caller.
            val username = UserHelper.userInfo?.get("username") as String?


            if (username == null) {
                Log.i(GetMyProfileWorker.TAG, "no username")
                return false
            } else {
                Log.i(GetMyProfileWorker.TAG, "username $username")
            }

            var result:JSONObject?
            val webRequest = InstagramWebGetProfileObjectRequest(context,username)
            try{
                result = webRequest.execute()
                if (result == null){
                    Log.i(GetMyProfileWorker.TAG, "no result")
                }
                else{
                    // Unwraps graphql.user, marks it with ext_is_real and saves it locally before
                    // the upsert; the upsert's result becomes the return value.
                    val user = result.get("graphql").get("user") as JSONObject
                    user.put("ext_is_real", true)
                    UserHelper.saveUserData(user, context)
                    return ServerHelper.updateDb(UrlHelper.USER_UPSERT_URL, user.toString())

                }
            }catch (e:Throwable){
                e.printStackTrace()
                return false
            }

            // Reached only when the request returned null.
            return false

        }

        fun getBasicAnalytics(context: Context): Boolean {
            return  InstalyzerGetAnalyticsRequest().execute(context = context)
        }

        /**
         * Lets get calls chain on Any by casting to JSONObject; a value that is not an object
         * throws, which getUserInfo catches.
         */
        fun Any.get(s: String): Any = (this as JSONObject).get(s)
    }
}
