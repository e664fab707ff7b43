/*
 * Tests of UserHelper's stored session. A login counts only while the cookies, user agent and user
 * data files are all present in the app's "data" directory. Saved cookies merge with the ones
 * already stored, and a numeric id is read back as text.
 */
package com.telvalia.instagram

import com.telvalia.instagram.helpers.UserHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class UserHelperTest : AppTest() {
    @Test
    fun sessionCountsOnlyWhenCookiesAgentAndUserDataAreAllStored() {
        UserHelper.saveAgent(context, "agent")
        UserHelper.saveCookies(context, mapOf("sessionid" to "s"))
        UserHelper.saveUserData(JSONObject().put("id", "1001").put("username", "demo_user"), context)
        assertTrue(UserHelper.checkLogin(context))
        // Each file is removed in turn and then written back, so exactly one file is missing on
        // every check.
        for (name in listOf("cookies", "userAgent", "userData")) {
            val file = File(context.getDir("data", 0), name)
            val bytes = file.readBytes()
            file.delete()
            assertFalse(name, UserHelper.checkLogin(context))
            file.writeBytes(bytes)
        }
    }

    @Test
    fun savedCookiesMergeWithTheStoredOnes() {
        UserHelper.saveCookies(context, mapOf("csrftoken" to "c1", "sessionid" to "s1"))
        UserHelper.saveCookies(context, mapOf("sessionid" to "s2", "ds_user_id" to "1001"))
        // On a shared key the later save wins: "sessionid" goes from s1 to s2.
        val merged = mapOf("csrftoken" to "c1", "sessionid" to "s2", "ds_user_id" to "1001")
        assertEquals(merged, UserHelper.instaCookies)
        // Clearing the cached map means the expected cookies can only come from what was written
        // to storage.
        UserHelper.instaCookies = null
        assertEquals(merged, UserHelper.getInstaCookiesSafe(context))
    }

    @Test
    fun idsGivenAsNumbersAreReadAsText() {
        // The id is read the same way whether it is stored as a Long or an Int, and whether it is
        // reached through the extension function, the plain function or the property.
        assertEquals("1001", JSONObject().put("pk", 1001L).getId())
        assertEquals("1001", getId(JSONObject().put("id", 1001)))
        assertEquals("1001", JSONObject().put("_id", "1001").put("pk", 1001).id)
    }
}
