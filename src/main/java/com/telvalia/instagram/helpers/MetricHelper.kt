/*
 * Compares two lists of account objects by the value getId returns, using a nested scan that costs
 * followers × followings comparisons. getNotMyFollowers keeps the followings absent from
 * followers, and getNotMyFollowings keeps the followers absent from followings.
 */
package com.telvalia.instagram.helpers

import com.telvalia.instagram.getId
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MetricHelper {
    companion object {
        @Throws(JSONException::class)
        fun getNotMyFollowers(
            followers: JSONArray?,
            followings: JSONArray?
        ): ArrayList<JSONObject> {

            val list: ArrayList<JSONObject> = ArrayList()


            // A null list on either side gives an empty result rather than treating the missing
            // side as empty.
            if (followers == null || followings == null) return list

            // For example, followings with ids 1, 2 and 3 and followers with id 2 return the
            // entries for 1 and 3, in followings order.
            for (i in 0 until followings.length()) {
                var isFollower = false
                for (i2 in 0 until followers.length()) {

                    if (followings.get(i).getId() == followers.get(i2).getId())
                        isFollower = true

                }

                // Each element is cast to JSONObject, so a non-object entry throws
                // ClassCastException.
                if (!isFollower) list.add(followings.get(i) as JSONObject)
            }

            return list
        }

        @Throws(JSONException::class)
        fun getNotMyFollowings(
            followers: JSONArray?,
            followings: JSONArray?
        ): ArrayList<JSONObject> {

            val list = ArrayList<JSONObject>()

            if (followers == null || followings == null) return list

            followers.let {
                for (i in 0 until followers.length()) {
                    var hasFollow = false
                    for (i2 in 0 until followings.length()) {

                        if (followings.get(i2).getId() == followers.get(i).getId())
                            hasFollow = true

                    }
                    // The result keeps the order of followers.
                    if (!hasFollow) list.add(followers.get(i) as JSONObject)
                }
            }
            return list

        }
    }
}

/**
 * Casts the receiver to JSONObject and reads key s, throwing if the receiver is another type or
 * the key is absent.
 */
@Throws(JSONException::class)
private fun Any.get(s: String): Any {
    return (this as JSONObject).get(s)
}
