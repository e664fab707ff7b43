/*
 * Forms the base for request classes that page through an API and keep results on the device.
 * Subclasses supply the base URL, the names the full result and the resume state are stored under,
 * and the methods that fetch, save and restore them. post and get build Fuel requests that carry
 * the stored session cookies and fixed headers. The sendSync extension pauses, runs the request on
 * the calling thread and always returns a JSONObject, with status "failed" when the call gives no
 * parsed result.
 */
package com.telvalia.instagram.instagram.requests

import android.content.Context
import android.util.Log
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request
import com.telvalia.instagram.helpers.Deserializer
import com.telvalia.instagram.helpers.UserHelper
import com.telvalia.instagram.instagram.PrivateApiConstants
import com.telvalia.instagram.instagram.helpers.InstaGenericHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

abstract class ARequest {

    abstract var baseUrl: String
    abstract val context: Context
    abstract var dataName: String
    abstract var stateDataName: String
    /**
     * The follower subclass sets this at the start of each page fetch and clears it only when
     * paging ends, so it stays true after a failed page or an exception.
     */
    var isInterrupted = false

    abstract fun getResultWithLastState(): JSONArray
    abstract fun getResult(url: String?): JSONObject
    abstract fun getArrayResult(url: String? = null, totalResult: Boolean = false): JSONArray
    abstract fun saveState(stateObj: JSONObject = JSONObject())
    abstract fun getLastArray(): JSONArray
    abstract fun saveLastData(jsonData: String)

    fun post(url: String): Request {
        var cookies = ""
        val instaCookies = UserHelper.getInstaCookiesSafe(context)
        // Each cookie becomes "key=value;", so {a=1, b=2} gives "a=1;b=2;". The !! throws
        // NullPointerException if no cookie map is returned.
        for ((k, v) in instaCookies!!) {
            cookies += "$k=$v;"
        }
        val req = Fuel.post(url)
            .header("Connection", "close")
            .header("Accept", "*/*")
            .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            .header("Cookie", cookies)
            .header("Cookie2", "$" + "Version=1")
            .header("Accept-Language", Locale.getDefault().toString())
            .header("User-Agent", PrivateApiConstants.USER_AGENT)

        return req
    }

    /**
     * Builds the same header set as post; only the HTTP method differs.
     */
    fun get(url: String): Request {
        var cookies = ""
        val instaCookies = UserHelper.getInstaCookiesSafe(context)
        for ((k, v) in instaCookies!!) {
            cookies += "$k=$v;"
        }
        val req = Fuel.get(url)
            .header("Connection", "close")
            .header("Accept", "*/*")
            .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            .header("Cookie", cookies)
            .header("Cookie2", "$" + "Version=1")
            .header("Accept-Language", Locale.getDefault().toString())
            .header("User-Agent", PrivateApiConstants.USER_AGENT)

        return req
    }

    /**
     * Every request sent this way is delayed first, by waitTime or by the random default in
     * randomWait.
     */
    fun Request.sendSync(waitTime: Long? = null): JSONObject {
        InstaGenericHelper.randomWait(waitTime)
        Log.i("sendSync", url.toString())
        Log.i("sendSync", "Headers: " + headers.toString())

        try {
            // responseObject blocks until the response is parsed by Deserializer. A failed result
            // gives an object with status "failed" and the error text. If building that object or
            // the request throws, the catch prints the trace and the plain failed object below is
            // returned.
            val (_, _, result) = responseObject(Deserializer())
            return result.component1() ?: return JSONObject(
                """{"status":"failed","error":${result.component2()}}"""
            )
        } catch (err: Throwable) {
            err.printStackTrace()
        }
        return JSONObject("""{"status":"failed"}""")
    }
}
